/*
 * Builds and holds one promotion or reward entry read from a JSON object, with plain getters and
 * setters for each field. createWithMapData first reads the keys both kinds need, then branches on
 * dataType. A "promo" entry reads timing, landing, repeat and custom fields and parses its begin
 * and end dates in GMT. Any other dataType reads only a reward code and value. The values are
 * copied into a new instance through the setters, and a PromotionViewProperty built from
 * "impressionPosition" is attached. A parse failure before the instance exists yields null, so
 * callers must handle a null result.
 */
package com.pridalio.android.analytics.promotion.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class Promotion {

	/**
	 * The value "promo" marks a timed promotion, which isPromotion tests; createWithMapData treats
	 * every other value as a reward entry.
	 */
	String mDataType;

	int mPromoId;

	int mCampaignId;

	String mType;

	/**
	 * Holds the raw "promoDateEnd" string for promo entries and stays null for reward entries;
	 * promotionDateEnd holds the same value parsed.
	 */
	String mExpire;

	String mPromotionName;

	/**
	 * Read from "modifiedTime" only for promo entries; reward entries keep 0.
	 */
	long mModifiedTime;

	String mTargetPackageName;

	/**
	 * isStartMission is true only when this is exactly "start".
	 */
	String mMissionType;

	String mImpressionType;

	String mCustomKey;

	/**
	 * Set together with mCustomKey for promo entries only; reward entries keep 0.
	 */
	long mCustomValue;

	/**
	 * False unless a promo entry carries the optional "allowAlreadyInstalledUser" key set to true.
	 */
	boolean mAllowAlreadyInstalledUser;

	String mFrameType;

	String mFrameImageUrl;

	String mCloseType;

	String mCloseImgUrl;

	String mStartupImgUrl;

	String mPortraitImgUrl;

	String mLandscapeImgUrl;

	/**
	 * Derived from the integer "landingType": 10 gives DeepLink, and any other value, a missing
	 * key or a reward entry gives WebLink.
	 */
	LandingType mLandingType;

	String mLandingUrl;

	String mEnableSkipOption;

	int mSkipOptionText;

	String mSkipOptionColor;

	/**
	 * Reward code and mRewardValue are filled only for entries whose dataType is not "promo";
	 * promo entries keep null and 0.
	 */
	String mRewardCode;

	int mRewardValue;

	String mReserved;

	int mUserType;

	PromotionViewProperty mProperty;

	/**
	 * Parsed as GMT from "yyyy-MM-dd HH:mm:ss.SSS"; null when the source string is empty or the
	 * entry is a reward.
	 */
	Date promotionDateBegin;

	Date promotionDateEnd;

	/**
	 * Kept as a string, not a boolean, so callers compare the text themselves.
	 */
	String mIsRepeatImpression;

	String mRepeatOptionSentence;

	String mRepeatOptionColor;

	String mRepeatOptionText;

	/**
	 * Chosen by the numeric landingType in createWithMapData, where only the code 10 maps to
	 * DeepLink.
	 */
	public enum LandingType {
		DeepLink, WebLink
	}


	public void setCustomKey(String customKey) {
		mCustomKey = customKey;
	}

	public void setCustomValue(long customValue) {
		mCustomValue = customValue;
	}

	public String getCustomKey() {
		return mCustomKey;
	}

	public long getCustomValue() {
		return mCustomValue;
	}


	public void setPromotionDateBegin(Date promotionDateBegin) {
		this.promotionDateBegin = promotionDateBegin;
	}

	public Date getPromotionDateBegin() {
		return promotionDateBegin;
	}

	public void setPromotionDateEnd(Date promotionDateEnd) {
		this.promotionDateEnd = promotionDateEnd;
	}

	public Date getPromotionDateEnd() {
		return promotionDateEnd;
	}

	public int getUserType() {
		return mUserType;
	}

	public void setUserType(int userType) {
		mUserType = userType;
	}

	public PromotionViewProperty getPromotionViewProperty() {
		return mProperty;
	}

	/**
	 * The null assignment is overwritten on the next line, so in every case, null included,
	 * mProperty ends up equal to the argument.
	 */
	public void setPromotionViewProperty(PromotionViewProperty property) {
		if (mProperty != property) {
			mProperty = null;
		}
		mProperty = property;
	}

	/**
	 * Returns the unparsed end string; use getPromotionDateEnd for the Date form.
	 */
	public String getExpire() {
		return mExpire;
	}

	public void setExpire(String expire) {
		mExpire = expire;
	}

	public String getDataType() {
		return mDataType;
	}

	public int getPromoId() {
		return mPromoId;
	}

	public int getCampaignId() {
		return mCampaignId;
	}

	public String getPromotionName() {
		return mPromotionName;
	}

	public long getModifiedTime() {
		return mModifiedTime;
	}

	public String getTargetPackageName() {
		return mTargetPackageName;
	}

	public String getMissionType() {
		return mMissionType;
	}

	public String getImpressionType() {
		return mImpressionType;
	}

	public boolean isAllowAlreadyInstalledUser() {
		return mAllowAlreadyInstalledUser;
	}

	public String getFrameType() {
		return mFrameType;
	}

	public String getFrameImageUrl() {
		return mFrameImageUrl;
	}

	public String getCloseType() {
		return mCloseType;
	}

	public String getCloseImgUrl() {
		return mCloseImgUrl;
	}

	public String getStartupImgUrl() {
		return mStartupImgUrl;
	}

	public String getPortraitImgUrl() {
		return mPortraitImgUrl;
	}

	public String getLandscapeImgUrl() {
		return mLandscapeImgUrl;
	}

	public LandingType getLandingType() {
		return mLandingType;
	}

	public String getLandingUrl() {
		return mLandingUrl;
	}

	public String getEnableSkipOption() {
		return mEnableSkipOption;
	}

	public int getSkipOptionText() {
		return mSkipOptionText;
	}

	public String getSkipOptionColor() {
		return mSkipOptionColor;
	}

	public String getRewardCode() {
		return mRewardCode;
	}

	public int getRewardValue() {
		return mRewardValue;
	}

	public String getReserved() {
		return mReserved;
	}

	public String getType() {
		return mType;
	}

	public void setDataType(String dataType) {
		mDataType = dataType;
	}

	public void setPromoId(int promoId) {
		mPromoId = promoId;
	}

	public void setCampaignId(int campaignId) {
		mCampaignId = campaignId;
	}

	public void setPromotionName(String promotionName) {
		mPromotionName = promotionName;
	}

	public void setModifiedTime(long modifiedTime) {
		mModifiedTime = modifiedTime;
	}

	public void setTargetPackageName(String targetPackageName) {
		mTargetPackageName = targetPackageName;
	}

	public void setMissionType(String missionType) {
		mMissionType = missionType;
	}

	public void setImpressionType(String impressionType) {
		mImpressionType = impressionType;
	}

	public void setAllowAlreadyInstalledUser(boolean allowAlreadyInstalledUser) {
		mAllowAlreadyInstalledUser = allowAlreadyInstalledUser;
	}

	public void setFrameType(String frameType) {
		mFrameType = frameType;
	}

	public void setFrameImageUrl(String frameImageUrl) {
		mFrameImageUrl = frameImageUrl;
	}

	public void setCloseType(String closeType) {
		mCloseType = closeType;
	}

	public void setCloseImgUrl(String closeImgUrl) {
		mCloseImgUrl = closeImgUrl;
	}

	public void setStartupImgUrl(String startupImgUrl) {
		mStartupImgUrl = startupImgUrl;
	}

	public void setPortraitImgUrl(String portraitImgUrl) {
		mPortraitImgUrl = portraitImgUrl;
	}

	public void setLandscapeImgUrl(String landscapeImgUrl) {
		mLandscapeImgUrl = landscapeImgUrl;
	}

	public void setLandingType(LandingType landingType) {
		mLandingType = landingType;
	}

	public void setLandingUrl(String landingUrl) {
		mLandingUrl = landingUrl;
	}

	public void setEnableSkipOption(String enableSkipOption) {
		mEnableSkipOption = enableSkipOption;
	}

	public void setSkipOptionText(int skipOptionText) {
		mSkipOptionText = skipOptionText;
	}

	public void setSkipOptionColor(String skipOptionColor) {
		mSkipOptionColor = skipOptionColor;
	}

	public void setRewardCode(String rewardCode) {
		mRewardCode = rewardCode;
	}

	public void setRewardValue(int rewardValue) {
		mRewardValue = rewardValue;
	}

	public void setReserved(String reserved) {
		mReserved = reserved;
	}

	public void setType(String type) {
		mType = type;
	}

	/**
	 * if "true", promotion can become repeat impression
	 */
	public String getIsRepeatImpression() {
		return mIsRepeatImpression;
	}
	/**
	 * Private, so the repeat-impression flag can only be set while createWithMapData builds the
	 * object.
	 */
	private void setIsRepeatImpression(String isRepeatImpression) {
		mIsRepeatImpression = isRepeatImpression;
	}

	public String getRepeatOptionSentence() {
		return mRepeatOptionSentence;
	}

	public void setRepeatOptionSentence(String repeatOptionSentence) {
		mRepeatOptionSentence = repeatOptionSentence;
	}

	public String getRepeatOptionColor() {
		return mRepeatOptionColor;
	}

	public void setRepeatOptionColor(String repeatOptionColor) {
		mRepeatOptionColor = repeatOptionColor;
	}

	public String getRepeatOptionText() {
		return mRepeatOptionText;
	}

	public void setRepeatOptionText(String repeatOptionText) {
		mRepeatOptionText = repeatOptionText;
	}

	@Override
	public String toString() {
		// Covers identity, display and reward fields but leaves out landing, custom, date, repeat
		// and view-property values.
		return "Promotion [mDataType=" + mDataType + ", mPromoId=" + mPromoId
				+ ", mCampaignId=" + mCampaignId + ", mType=" + mType
				+ ", mPromotionName=" + mPromotionName
				+ ", mModifiedTime=" + mModifiedTime
				+ ", mTargetPackageName=" + mTargetPackageName
				+ ", mMissionType=" + mMissionType + ", mImpressionType="
				+ mImpressionType + ", mAllowAlreadyInstalledUser="
				+ mAllowAlreadyInstalledUser + ", mFrameType=" + mFrameType
				+ ", mFrameImageUrl=" + mFrameImageUrl + ", mCloseType="
				+ mCloseType + ", mCloseImgUrl=" + mCloseImgUrl
				+ ", mStartupImgUrl=" + mStartupImgUrl + ", mPortraitImgUrl="
				+ mPortraitImgUrl + ", mLandscapeImgUrl=" + mLandscapeImgUrl
				+ ", mEnableSkipOption=" + mEnableSkipOption
				+ ", mSkipOptionText=" + mSkipOptionText
				+ ", mSkipOptionColor=" + mSkipOptionColor + ", mRewardCode="
				+ mRewardCode + ", mRewardValue=" + mRewardValue
				+ ", mReserved=" + mReserved + "]";
	}

	public boolean isPromotion() {
		// The null check is needed because reward-only or hand-built instances may never set the
		// data type; the match is exact and case-sensitive.
		return mDataType != null && mDataType.equals("promo");
	}

	public boolean isStartMission() {
		return mMissionType != null && mMissionType.equals("start");
	}

	/**
	 * Returns a populated Promotion, or null if any key required before construction is missing,
	 * has the wrong type, or a date fails to parse.
	 */
	public static Promotion createWithMapData(JSONObject promo) {
		Promotion promotion = null;
		try {

			// common
			String dataType = promo.getString("dataType");
			// These common keys are required for both kinds, and any missing one throws before an
			// instance exists.
			int promoId = promo.getInt("promoId");
			int campaignId = promo.getInt("campaignId");
			String type = promo.getString("type");
			String name = promo.getString("name");
			String impressionType = promo.getString("impressionType");
			String frameType = promo.getString("frameType");
			String frameImgUrl = promo.getString("frameImgUrl");
			String closeType = promo.getString("closeType");
			String closeImgUrl = promo.getString("closeImgUrl");
			String portraitImgUrl = promo.getString("portraitImgUrl");
			String landscapeImgUrl = promo.getString("landscapeImgurl");

			// These defaults remain for the branch not taken; for example, a reward entry keeps
			// landingType WebLink, modifiedTime 0 and all promo strings null.
			String expire = null;

			String rewardCode = null;
			int rewardValue = 0;

			LandingType landingType = LandingType.WebLink;
			String landingUrl = null;

			long modifiedTime = 0;
			String targetPackageName = null;
			String missionType = null;
			String startupImgUrl = null;
			boolean allowAlreadyInstalledUser = false;

			String customKey = null;
			long customValue = 0;

			Date promotionDateBegin = null;
			Date promotionDateEnd = null;

			String isRepeatImpression = null;
			String repeatOptionSentence = null;
			String repeatOptionColor = null;
			String repeatOptionText = null;

			if (dataType.equals("promo")) {
				modifiedTime = promo.getLong("modifiedTime");
				missionType = promo.getString("missionType");
				// expire keeps the raw end string, while promotionDateEnd below parses the same
				// key again.
				expire = promo.getString("promoDateEnd");
				targetPackageName = promo.getString("targetPackageName");
				startupImgUrl = promo.getString("startupImgUrl");

				if (promo.has("landingType")) {
					int landingTypeOriginal = promo.getInt("landingType");
					// Example: a landingType of 10 gives DeepLink, and 20 gives WebLink.
					if (landingTypeOriginal == 10) {
						landingType = LandingType.DeepLink;
					} else {
						landingType = LandingType.WebLink;
					}
				} else {
					landingType = LandingType.WebLink;
				}

				landingUrl = promo.getString("landingUrl");

				// All four repeat keys are required for promo entries, and a missing one makes the
				// whole method return null.
				isRepeatImpression = promo.getString("isRepeatImpression");
				repeatOptionSentence = promo.getString("repeatOptionSentence");
				repeatOptionColor = promo.getString("repeatOptionColor");
				repeatOptionText = promo.getString("repeatOptionText");

				// The only promo field that is optional; when it is absent, the false default
				// stands.
				if (promo.has("allowAlreadyInstalledUser")) {
					allowAlreadyInstalledUser = promo.getBoolean("allowAlreadyInstalledUser");
				}

				// Both custom keys are required for promo entries.
				customKey = promo.getString("customKey");
				customValue = promo.getLong("customValue");

				// A new formatter per call avoids sharing SimpleDateFormat state; GMT makes the
				// parsed instant independent of the device zone.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
				dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

				String begin = promo.getString("promoDateBegin");
				// An empty string yields a null date instead of a ParseException; a malformed
				// non-empty string still throws and the method returns null.
				if (begin != null && begin.length() > 0) {
					promotionDateBegin = dateFormat.parse(begin);
				} else {
					promotionDateBegin = null;
				}

				String end = promo.getString("promoDateEnd");
				if (end != null && end.length() > 0) {
					promotionDateEnd = dateFormat.parse(end);
				} else {
					promotionDateEnd = null;
				}

			} else {
				// The reward branch reads nothing else, so every promo-only field keeps its
				// default.
				rewardCode = promo.getString("rewardCode");
				rewardValue = promo.getInt("rewardValue");
			}

			// The instance is created only after all reads above succeed, so a failure up to this
			// point never leaves a partly filled object.
			promotion = new Promotion();

			promotion.setDataType(dataType);
			promotion.setPromoId(promoId);
			promotion.setExpire(expire);
			promotion.setCampaignId(campaignId);
			promotion.setType(type);
			promotion.setPromotionName(name);
			promotion.setModifiedTime(modifiedTime);
			promotion.setTargetPackageName(targetPackageName);
			promotion.setMissionType(missionType);
			promotion.setImpressionType(impressionType);
			promotion.setAllowAlreadyInstalledUser(allowAlreadyInstalledUser);
			promotion.setFrameType(frameType);
			promotion.setFrameImageUrl(frameImgUrl);
			promotion.setCloseType(closeType);
			promotion.setCloseImgUrl(closeImgUrl);
			promotion.setStartupImgUrl(startupImgUrl);
			promotion.setPortraitImgUrl(portraitImgUrl);
			promotion.setLandscapeImgUrl(landscapeImgUrl);
			promotion.setLandingType(landingType);
			promotion.setLandingUrl(landingUrl);

			promotion.setRewardCode(rewardCode);

			promotion.setRewardValue(rewardValue);

			promotion.setCustomKey(customKey);

			promotion.setCustomValue(customValue);

			promotion.setPromotionDateBegin(promotionDateBegin);
			promotion.setPromotionDateEnd(promotionDateEnd);

			promotion.setIsRepeatImpression(isRepeatImpression);
			promotion.setRepeatOptionSentence(repeatOptionSentence);
			promotion.setRepeatOptionColor(repeatOptionColor);
			promotion.setRepeatOptionText(repeatOptionText);

			// This read comes after the instance exists, so if it throws, the catch still returns
			// the promotion, now without a view property.
			JSONObject position = promo.getJSONObject("impressionPosition");
			if (position != null) {
				PromotionViewProperty property =
						PromotionViewProperty.createWithMap(position);
				promotion.setPromotionViewProperty(property);
			}

		} catch (Exception e) {
			// The exception is only printed; callers learn of the failure through a null or
			// incomplete result.
			e.printStackTrace();
		}
		return promotion;
	}
}
