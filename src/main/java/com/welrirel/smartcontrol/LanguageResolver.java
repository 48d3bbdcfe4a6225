/*
 * Maps a locale string such as de_AT or zh_TW_#Hant to a three-letter code stored in
 * AppState.languageCode3, falling back to eng for any locale not listed. For Greek, Norwegian,
 * Chinese and sl it also sets AppState.localeTag. For every other locale that field keeps its
 * previous value.
 */
package com.welrirel.smartcontrol;

import com.welrirel.smartcontrol.pm.AppState;

class LanguageResolver {

    /**
     * Matching is exact and case-sensitive on the whole string, so en_US, de_ch or an unlisted
     * region such as fr_SN all fall to eng. A null locale makes the string switch throw
     * NullPointerException.
     */
    LanguageResolver(String locale) {
        String languageCode = "eng";

        // For example, de_LU_EURO matches the German group and gives ger, while nb_NO gives nor
        // and also sets localeTag to no.
        switch (locale) {

            case "ar_EG":
            case "ar_SA":
            case "ar_QA":
            case "ar":
            case "ar_AE":
            case "ar_BH":
            case "ar_DZ":
            case "ar_IQ":
            case "ar_JO":
            case "ar_KW":
            case "ar_LB":
            case "ar_LY":
            case "ar_MA":
            case "ar_OM":
            case "ar_SD":
            case "ar_SY":
            case "ar_TN":
            case "ar_YE":
                languageCode = "ara";
                break;

            case "da_DK":
            case "da":
                languageCode = "dan";
                break;

            case "nl":
            case "nl_BE":
            case "nl_BE_EURO":
            case "nl_NL":
            case "nl_NL_EURO":
                languageCode = "dut";
                break;

            case "fi_FI":
            case "fi":
            case "fi_FI_EURO":
                languageCode = "fin";
                break;

            case "fr_FR":
            case "fr_CA":
            case "fr":
            case "fr_CH":
            case "fr_BE":
            case "fr_LU":
            case "fr_BE_EURO":
            case "fr_FR_EURO":
            case "fr_LU_EURO":
                languageCode = "fre";
                break;

            case "de_DE":
            case "de_AT":
            case "de":
            case "de_DE_EURO":
            case "de_CH":
            case "de_AT_EURO":
            case "de_BE":
            case "de_LI":
            case "de_LU":
            case "de_LU_EURO":
                languageCode = "ger";
                break;

            case "el":
            case "el_GR":
                AppState.localeTag = "el";
                languageCode = "gre";
                break;

            case "hu":
            case "hu_HU":
                languageCode = "hun";
                break;

            case "it_IT":
            case "it":
            case "it_CH":
            case "it_IT_EURO":
                languageCode = "ita";
                break;

            case "ja_JP":
            case "ja":
                languageCode = "jpn";
                break;

            case "ko":
            case "ko_KR":
                languageCode = "kor";
                break;

            // The no, nb and nn tags, with or without a region, all give nor and localeTag no.
            case "no_NO":
            case "no":
            case "nb":
            case "nb_NO":
            case "nn":
            case "nn_NO":
            case "no_NO_NY":
                AppState.localeTag = "no";
                languageCode = "nor";
                break;

            case "pt":
            case "pt_PT":
            case "pt_PT_EURO":
                languageCode = "por";
                break;
            // Brazilian Portuguese has its own code, separate from the por used for pt and pt_PT.
            case "pt_BR":
                languageCode = "bra";
                break;

            case "es_ES":
            case "es_MX":
            case "es_AR":
            case "es_BO":
            case "es_CL":
            case "es_CO":
            case "es_CR":
            case "es_DO":
            case "es_EC":
            case "es":
            case "es_GT":
            case "es_HN":
            case "es_NI":
            case "es_PA":
            case "es_PE":
            case "es_PR":
            case "es_PY":
            case "es_SV":
            case "es_ES_EURO":
            case "es_UY":
            case "es_VE":
                languageCode = "spn";
                break;

            case "sk_SK":
            case "sk":
                languageCode = "slo";
                break;

            case "sv":
            case "sv_SE":
                languageCode = "swe";
                break;

            case "tr_TR":
            case "tr":
                languageCode = "tur";
                break;

            // Bare zh, Hong Kong and Macau go with Taiwan to twn and localeTag zh_TW. Only the
            // zh_CN forms give chn.
            case "zh_TW_#Hant":
            case "zh_TW":
            case "zh_HK":
            case "zh_MO":
            case "zh":
                AppState.localeTag = "zh_TW";
                languageCode = "twn";
                break;

            case "zh_CN_#Hans":
            case "zh_CN":
                AppState.localeTag = "zh_CN";
                languageCode = "chn";
                break;

            case "cs":
            case "cs_CZ":
                languageCode = "cze";
                break;

            case "pl":
            case "pl_PL":
                languageCode = "pol";
                break;

            case "ru":
            case "ru_RU":
                languageCode = "rus";
                break;

            case "th":
            case "th_TH":
                languageCode = "tha";
                break;

            // sl changes only localeTag to en, and languageCode keeps the eng default.
            case "sl":
                AppState.localeTag = "en";
                break;
        }

        // Written on every call, so when no case matches, eng replaces any earlier code.
        AppState.languageCode3 = languageCode;
    }

}
