/*
 * Default speech settings per language: the locale used as xml:lang, the voice name, the
 * express-as style, and speed and pitch multipliers that AzureHandler turns into SSML percentage
 * offsets from 1.0.
 */
package com.draretra.lib.lua.azure

/**
 * Example: TR speakSpeed 0.7 becomes about -30% rate, and pitch 1.14 about +7% since pitch is
 * scaled by half.
 */
enum class AzureVoiceStyle(val country: String, val voice: String, val style: String, val speakSpeed: Double, val pitch: Double) {

    AR("ar-EG", "ar-EG-ShakirNeural", "general", 0.85, 0.88),
    ZH("zh-CN", "zh-CN-XiaoxiaoNeural", "general", 0.9, 1.0),
    EN("en-US", "en-US-GuyNeural", "general", 0.9, 1.08),
    FR("fr-FR", "fr-FR-DeniseNeural", "general", 0.8, 1.0),
    DE("de-DE", "de-DE-ConradNeural", "general", 0.8, 1.0),
    IT("it-IT", "it-IT-IsabellaNeural", "general", 0.82, 1.0),
    JA("ja-JP", "ja-JP-NanamiNeural","general", 0.85, 1.0),
    KO("ko-KR", "ko-KR-SunHiNeural", "general", 0.75, 1.0),
    PT("pt-BR", "pt-BR-FranciscaNeural", "general", 0.75, 0.94),
    RU("ru-RU", "ru-RU-SvetlanaNeural", "general", 0.82, 1.0),
    ES("es-ES", "es-ES-AlvaroNeural", "general", 0.65, 1.0),
    TR("tr-TR", "tr-TR-EmelNeural", "general", 0.7, 1.14);
}
