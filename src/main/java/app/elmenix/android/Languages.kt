package app.elmenix.android

/** The interface languages, code to native name; the order is the menu order before options load. */
val languages = listOf(
    "en" to "English",
    "zh-CN" to "简体中文",
    "zh-TW" to "繁體中文",
    "ko" to "한국어",
    "ja" to "日本語",
    "de" to "Deutsch",
    "id" to "Bahasa Indonesia",
    "es" to "Español",
    "pt-BR" to "Português (Brasil)",
    "fr" to "Français",
    "ar" to "العربية",
    "hi" to "हिन्दी",
    "th" to "ไทย",
    "vi" to "Tiếng Việt",
    "tr" to "Türkçe",
)
