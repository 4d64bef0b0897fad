/*
 * Keeps fixed text names in one singleton. Names for the SDK's own modules are short hyphenated
 * strings that begin with "hive-", and names for outside libraries are mostly strings in
 * group:artifact form. Most library entries sit directly after the hive module they are grouped
 * with, so each block reads as one feature area followed by its library coordinates. The object
 * has no methods and holds nothing but these strings, so there is no call order to keep and
 * callers just read a property.
 */
package com.galvivo.module

/**
 * As an object there is exactly one instance, created on first access and shared by all callers.
 * The properties are plain val rather than const val, so each read goes through a getter, and none
 * can be used where Kotlin needs a compile-time constant, such as an annotation argument.
 */
object ModuleCheckName {
    /**
     * Hive module names have no colon and no group part, unlike the group:artifact entries, so
     * splitting one of them on ':' yields a single piece.
     */
    val Hive_Core = "hive-core"
    val Hive_Protocol = "hive-protocol"
    val Hive_Ui = "hive-ui"
    val Hive_Plugin_Java = "hive-plugin-java"
    val Hive_Plugin_C2s = "hive-plugin-c2s"

    /**
     * Stands on its own rather than after a hive module; split at the colon it gives group
     * com.google.code.gson and artifact gson.
     */
    val Google_Gson = "com.google.code.gson:gson"

    val Hive_Agerange_Google_Agesignals = "hive-agerange-google-agesignals"

    val Hive_Analytics = "hive-analytics"
    val Hive_Analytics_Consent_Mode = "hive-analytics-consent-mode"

    val Hive_Analytics_Adjust = "hive-analytics-provider-adjust"
    val Adjust_Sdk = "com.adjust.sdk:adjust-android"

    val Hive_Analytics_AppsFlyer = "hive-analytics-provider-appsflyer"
    val Appsflyer_Sdk = "com.appsflyer:af-android-sdk"

    val Hive_Analytics_Firebase = "hive-analytics-provider-firebase"
    val Firebase_Analytics = "com.google.firebase:firebase-analytics"

    val Hive_Analytics_Singular = "hive-analytics-provider-singular"
    val Singular_Sdk = "com.singular.sdk:singular_sdk"

    val Hive_Analytics_Airbridge = "hive-analytics-provider-airbridge"
    val Airbridge_Sdk = "io.airbridge:sdk-android"

    val Hive_Authv4 = "hive-authv4"
    val Hive_Authv4_Adult_Confirm = "hive-authv4-adult-confirm"
    val Hive_Authv4_Device_Management = "hive-authv4-device-management"
    val Hive_Authv4_Google_Recaptcha = "hive-authv4-google-recaptcha"
    /**
     * Worked split: the value divides at its single colon into group com.google.android.recaptcha
     * and artifact recaptcha; its module sits just above it.
     */
    val Play_Services_Recaptcha = "com.google.android.recaptcha:recaptcha"
    val Hive_Authv4_Google_Inappupdate = "hive-authv4-google-inappupdate"
    val Google_Play_Appupdate = "com.google.android.play:app-update"

    val Hive_Authv4_Identity_Verification = "hive-authv4-identity-verification"

    val Hive_Authv4_Playgames_Sidekick = "hive-authv4-playgames-sidekick"
    val Google_Play_Sidekick = "com.google.android.play:sidekick"

    val Hive_Authv4_Real_Name_Verification = "hive-authv4-real-name-verification"

    val Hive_Authv4_Apple_Signin = "hive-authv4-provider-apple-signin"

    val Hive_Authv4_Facebook = "hive-authv4-provider-facebook"
    /**
     * A module can be followed by several library entries, four here with a fifth below. The
     * grouping is by position only, since nothing in the object links a module to its libraries.
     */
    val Facebook_Core = "com.facebook.android:facebook-core"
    val Facebook_Common = "com.facebook.android:facebook-common"
    val Facebook_Login = "com.facebook.android:facebook-login"
    val Facebook_Share = "com.facebook.android:facebook-share"
    /**
     * This value has no colon, so it carries no group:artifact split. The same holds for
     * Tencent_Connect_Common, Onestorecrop_Sdk, Skplanet_Dodo_Iapplugin and Samsung_Sdk_Iap, which
     * are dotted names only.
     */
    val Facebook_Graphapi = "facebooksdk.graphapi"

    val Hive_Authv4_Dmm = "hive-authv4-provider-dmm"
    val Dmm_Link_Id_Sdk = "com.dmm.games.android:link-id-sdk"
    val Dmm_Auth_Sdk = "com.dmm.games.android:AuthSDK"

    val Hive_Authv4_Funtap = "hive-authv4-provider-funtap"

    val Hive_Authv4_Google_Playgames = "hive-authv4-provider-google-playgames"
    val Play_Services_Gamesv2 = "com.google.android.gms:play-services-games-v2"

    val Hive_Authv4_Google_Signin = "hive-authv4-provider-google-signin"
    val Play_Services_Auth = "com.google.android.gms:play-services-auth"

    val Hive_Authv4_Google_Credential_Signin = "hive-authv4-provider-google-credential-signin"
    val Credential_Play_Services_Auth = "androidx.credentials:credentials-play-services-auth"

    val Hive_Authv4_Hive_Membership = "hive-authv4-provider-hive-membership"

    val Hive_Authv4_Huawei = "hive-authv4-provider-huawei"
    val Huawei_Hwid = "com.huawei.hms.client.service.name:hwid"
    val Huawei_Agconnect_Core = "com.huawei.agconnect:agconnect-core"
    val Huawei_Hms_Game = "com.huawei.hms:game"

    val Hive_Authv4_Line = "hive-authv4-provider-line"
    val Linesdk = "com.linecorp.linesdk:linesdk"

    val Hive_Authv4_Qq = "hive-authv4-provider-qq"
    val Tencent_Connect_Common = "com.tencent.connect.common"

    val Hive_Authv4_Steam = "hive-authv4-provider-steam"

    val Hive_Authv4_Telegram = "hive-authv4-provider-telegram"

    val Hive_Authv4_Vk = "hive-authv4-provider-vk"

    val Hive_Authv4_Wechat = "hive-authv4-provider-wechat"
    val Tencent_Opensdk = "com.tencent.mm.opensdk:wechat-sdk-android-without-mta"

    val Hive_Authv4_Weverse = "hive-authv4-provider-weverse"

    val Hive_Authv4_X = "hive-authv4-provider-x"

    val Hive_Authv4_Xiaomi = "hive-authv4-provider-xiaomi"

    val Hive_Authv4_Animate_Go = "hive-authv4-provider-animatego"

    /**
     * Several modules, like this base one, have no library entry after them, so the next line
     * already starts a new block.
     */
    val Hive_Iapv4 = "hive-iapv4"

    val Hive_Iapv4_Repayment = "hive-iapv4-repayment"

    val Hive_Iapv4_Amazon = "hive-iapv4-market-amazon"
    val Amazon_Appstore_Sdk = "com.amazon.device:amazon-appstore-sdk"

    val Hive_Iapv4_Google = "hive-iapv4-market-google"
    val Billing_Client = "com.android.billingclient:billing"

    val Hive_Iapv4_HiveStore = "hive-iapv4-market-hivestore"

    val Hive_Iapv4_Huawei = "hive-iapv4-market-huawei"
    val Huawei_Iap = "com.huawei.hms:iap"

    val Hive_Iapv4_Lebi = "hive-iapv4-market-lebi"

    /**
     * The value of Hive_Iapv4_Onestorev4 is this value plus "-v4", so a prefix test against
     * "hive-iapv4-market-onestore" also matches the v4 name; an exact comparison tells them apart.
     */
    val Hive_Iapv4_Onestore = "hive-iapv4-market-onestore"
    val Onestorecrop_Sdk = "com.onestorecorp.sdk"

    val Hive_Iapv4_Onestorev4 = "hive-iapv4-market-onestore-v4"
    val Skplanet_Dodo_Iapplugin = "com.skplanet.dodo.IapPlugin"

    val Hive_Iapv4_Samsung = "hive-iapv4-market-samsung"
    val Samsung_Sdk_Iap = "com.samsung.android.sdk.iap"

    val Hive_Iapv4_Xiaomi = "hive-iapv4-market-xiaomi"

    val Hive_Iapv4_Animate_Go = "hive-iapv4-market-animatego"

    val Hive_Promotion = "hive-promotion"

    val Hive_Promotion_Google_Inappreview = "hive-promotion-google-inappreview"
    val Google_Play_Review = "com.google.android.play:review"

    val Hive_Push = "hive-push"

    val Hive_Push_Google_Fcm = "hive-push-google-fcm"
    val Firebase_Messaging = "com.google.firebase:firebase-messaging"

    val Hive_Push_Amazon_Adm = "hive-push-amazon-adm"

    val Hive_Chat = "hive-chat"

    val Hive_Datastore = "hive-datastore"

    val Hive_MatchMaking = "hive-matchmaking"

    /**
     * From here to the end the entries follow no hive module. They are group:artifact names for
     * Google Play services, AndroidX and Kotlin libraries, listed on their own.
     */
    val Play_Services_Ads_Identifier = "com.google.android.gms:play-services-ads-identifier"
    val Play_Services_Analytics = "com.google.android.gms:play-services-analytics"

    val Androidx_Appcompat = "androidx.appcompat:appcompat"
    val Androidx_Cardview = "androidx.cardview:cardview"
    val Androidx_Browser = "androidx.browser:browser"
    val Androidx_Core = "androidx.core:core"
    val Androidx_Emoji2 = "androidx.emoji2:emoji2"
    val Androidx_Startup = "androidx.startup:startup-runtime"
    val Androidx_Recyclerview = "androidx.recyclerview:recyclerview"

    /**
     * No string in the object carries a version part, so each entry names a library but not a
     * specific release of it.
     */
    val Kotlinx_Coroutines_Core = "org.jetbrains.kotlinx:kotlinx-coroutines-core"
    val Kotlinx_Coroutines_Android = "org.jetbrains.kotlinx:kotlinx-coroutines-android"
    val Androidx_Lifecycle_Runtime = "androidx.lifecycle:lifecycle-runtime-ktx"
    val Androidx_Lifecycle_Viewmodel = "androidx.lifecycle:lifecycle-viewmodel-ktx"
    val Androidx_Lifecycle_Livedata = "androidx.lifecycle:lifecycle-livedata-ktx"
}
