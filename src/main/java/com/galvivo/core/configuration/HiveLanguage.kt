package com.galvivo.core.configuration

/**
Represents a language that can be used in the Hive SDK.
 */
enum class HiveLanguage(val value: String) {
  /// Arabic
  LanguageAR("ar"),
  /// German
  LanguageDE("de"),
  /// English
  LanguageEN("en"),
  /// Spanish
  LanguageES("es"),
  /// French
  LanguageFR("fr"),
  /// Indonesia
  LanguageIN("in"),
  /// Italian
  LanguageIT("it"),
  /// Japanese
  LanguageJA("ja"),
  /// Korean
  LanguageKO("ko"),
  /// Portuguese
  LanguagePT("pt"),
  /// Russian
  LanguageRU("ru"),
  /// Thai
  LanguageTH("th"),
  /// Tagalog
  LanguageTL("tl"),
  /// Turkish
  LanguageTR("tr"),
  /// Vietnamese
  LanguageVI("vi"),
  /// Chinese(Simplified)
  LanguageZHS("zh-hans"),
  /// Chinese(Traditional)
  LanguageZHT("zh-hant");

  companion object {
    /**
     * Matches the exact, case-sensitive code such as "zh-hans". An unmatched value returns
     * LanguageEN instead of throwing, so callers always get a language.
     */
    fun getEnum(value: String): HiveLanguage {
      for (v in values()) {
        if (v.value == value) return v
      }

      return LanguageEN
    }
  }
}
