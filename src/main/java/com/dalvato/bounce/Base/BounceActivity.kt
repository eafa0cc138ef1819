/*
 * Base activity that gathers shared constants for its subclasses: numeric request codes for
 * activity results, string keys for intent extras, login-type codes and content-type codes. Its
 * only behaviour is setLanguage, which switches the locale in two steps. The JVM default locale
 * changes at once, and this activity's resources follow one second later through a posted
 * Runnable. onCreate adds nothing to the AppCompatActivity lifecycle.
 */
package com.dalvato.bounce.Base

import android.os.Bundle
import android.os.Handler

import androidx.appcompat.app.AppCompatActivity

import java.util.Locale

abstract class BounceActivity : AppCompatActivity() {

    /**
     * The companion values are compile-time constants, so subclasses and other classes can use
     * them without an instance. Each request code from 1 to 7 is distinct, so a returned
     * requestCode tells results apart, and any new code needs an unused value.
     */
    companion object {
        // target activity 의 커스텀 코드
        const val INTENT_LOGIN_SUCCESS_REQUEST_CODE = 1
        const val INTENT_SELECT_IMAGE_REQUEST_CODE = 2
        const val INTENT_SETTING_REQUEST_CODE = 3
        const val INTENT_STUDY_VIDEO_VIEW_CODE = 4
        const val INTENT_COMMENT_VIEW_CODE = 5
        const val INTENT_TRAINING_NEXT_LEVEL_CODE = 6
        const val INTENT_BATTLE_RECOUNT_CODE = 7

        // target activity 에 데이터를 전달하기 위한 intent data 의 커스텀 코드
        const val INTENT_DATA_RANKING_DETAIL_DATA = "intent_data_ranking_detail_data"
        const val INTENT_DATA_TRAINING_DATA = "intent_data_training_data"
        const val INTENT_DATA_NEXT_TRAINING = "intent_data_next_training"
        const val INTENT_DATA_BATTLE_DETAIL_DATA = "intent_data_battle_detail_data"
        const val INTENT_DATA_BATTLE_CONTENT_DATA = "intent_data_battle_content_data"
        const val INTENT_DATA_USER_NICK_NAME_DATA = "intent_data_user_nick_name_data"
        const val INTENT_DATA_USER_INDEX_DATA = "intent_data_user_index_data"
        const val INTENT_DATA_WEB_VIEW_URL_DATA = "intent_data_web_view_url_data"
        const val INTENT_DATA_WEB_VIEW_TITLE_DATA = "intent_data_web_view_title_data"
        const val INTENT_DATA_TRAINING_AND_BATTLE_TYPE_DATA =
            "intent_data_training_and_battle_type_data"
        const val INTENT_DATA_FULL_SCREEN_IMAGE_DATA = "intent_data_full_screen_image_data"
        const val INTENT_DATA_STUDY_VIDEO_VIEW_DATA = "intent_data_study_video_view_data"
        const val INTENT_DATA_BATTLE_RESULT_DATA = "intent_data_battle_result_data"
        const val INTENT_DATA_TRAINING_RESULT_DATA = "intent_data_training_result_data"
        const val INTENT_DATA_SHOW_BATTLE_DATA = "intent_data_show_battle_data"
        const val INTENT_DATA_NEXT_TRAINING_RESULT_DATA = "intent_data_next_training_result_data"
        const val INTENT_DATA_PUSH_WEB_LINK_DATA = "intent_data_push_web_link_data"
        const val INTENT_DATA_LOGOUT = "intent_data_logout"
        const val INTENT_DATA_WITHDRAWAL = "intent_data_withdrawal"
        const val INTENT_DATA_IS_TRAINING_ROOM = "intent_data_is_training_room"
        const val INTENT_DATA_IS_FROM_LOGIN_SCREEN = "intent_data_is_from_login_screen"

        const val INTENT_DATA_STUDY_VIDEO_VIEW_TITLE_DATA = "intent_data_study_video_view_title_data"
        const val INTENT_DATA_STUDY_VIDEO_VIEW_URI_DATA = "intent_data_study_video_view_uri_data"
        const val INTENT_DATA_PUSH_IMAGE_URL_DATA = "intent_data_push_image_url_data"
        const val INTENT_DATA_PUSH_QUESTION_DATA = "intent_data_push_question_data"

        /**
         * These keys carry push-notification details; INTENT_DATA_IS_PUSH_DATA marks that the
         * other push extras are present.
         */
        const val INTENT_DATA_IS_PUSH_DATA = "intent_data_is_push_data"
        const val INTENT_DATA_PUSH_TYPE_DATA = "intent_data_push_type_data"
        const val INTENT_DATA_PUSH_TYPE_INDEX_DATA = "intent_data_push_type_index_data"

        const val INTENT_DATA_COMMENT_LIST_DATA = "intent_data_comment_list_data"
        const val INTENT_DATA_COMMENT_COUNT_DATA = "intent_data_comment_count_data"

        const val INTENT_DATA_IS_TERMS_DATA = "intent_data_is_terms_data"

        //google 1, facebook 2, kakao 3, email 4
        const val LOGIN_TYPE_GOOGLE = 1
        const val LOGIN_TYPE_FACE_BOOK = 2
        const val LOGIN_TYPE_KAKAO = 3
        const val LOGIN_TYPE_EMAIL = 4

        //1 training, 2 battle
        const val TYPE_TRAINING = 1
        const val TYPE_BATTLE = 2
    }

    /**
     * Only delegates, so subclasses may override onCreate without extra setup here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    fun setLanguage(locale: Locale) {
        // Takes effect immediately for any later Locale.getDefault-based formatting, before the
        // resources are updated.
        Locale.setDefault(locale)
        // Handler() binds to the calling thread's Looper, so this must run on a thread that has
        // one, normally the main thread. The runnable keeps this activity referenced for 1000 ms
        // and still runs if the activity finishes first.
        Handler().postDelayed({
            val config = resources.configuration
            // updateConfiguration changes only this activity's Resources; views already inflated
            // keep their old strings until they are recreated.
            config.locale = locale
            resources.updateConfiguration(
                config,
                resources.displayMetrics
            )
        }, 1000)
    }
}
