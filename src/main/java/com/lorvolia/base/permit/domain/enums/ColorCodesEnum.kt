/*
 * Enum whose constants each override colorCode() to return a two-letter string, such as "en" for
 * ENGLISH or "ar" for ARABIC.
 */
package com.lorvolia.base.permit.domain.enums

import java.io.Serializable

/**
 * Serializable lets a constant travel as a serializable extra; enum serialization stores the
 * constant name, so renaming a constant breaks stored values.
 */
enum class ColorCodesEnum : Serializable, ColorCode {

    ENGLISH {
        override fun colorCode(): String {
            return "en"
        }
    },
    ARABIC {
        override fun colorCode(): String {
            return "ar"
        }
    },
    BANGLA {
        override fun colorCode(): String {
            return "bn"
        }
    },
    FRENCH {
        override fun colorCode(): String {
            return "fr"
        }
    },
    HINDI {
        override fun colorCode(): String {
            return "hi"
        }
    },
    MALAYALAM {
        override fun colorCode(): String {
            return "ml"
        }
    },
    TAMIL {
        override fun colorCode(): String {
            return "ta"
        }
    },
    URDU {
        override fun colorCode(): String {
            return "ur"
        }
    };

}
