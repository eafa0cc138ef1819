/*
 * Shows one CommentFragment, chosen from the launching intent: a serialized
 * BattleChallengeVideoData if one is attached, otherwise a type index parsed from a string extra.
 * Fragment callbacks open the full-screen image or user profile screen, and onFinish leaves the
 * same way as the back key. On leaving, the companion mCommentCount is added to the activity's own
 * intent and returned with RESULT_OK.
 */
package com.dalvato.bounce.Comment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.dalvato.bounce.Base.BounceActivity
import com.dalvato.bounce.Data.BattleChallengeVideoData
import com.dalvato.bounce.FullScreenImage.FullScreenImageActivity
import com.dalvato.bounce.R
import com.dalvato.bounce.UserProfile.UserProfileActivity

class CommentActivity : BounceActivity(), CommentFragment.OnCommentFragmentListener {

    companion object {
        /**
         * This is a companion field, so all instances share one value. It is only read here, when
         * the activity exits.
         */
        var mCommentCount: Int = 0
    }

    private fun addCommentFragmentByIndex(commentTypeIndex: Int) {
        //add는 기존 데이터를 유지하면서 새로운 뷰가 올라감
        supportFragmentManager.beginTransaction().add(R.id.bounce_activity_comment_container, CommentFragment.newInstance(commentTypeIndex), CommentFragment::class.java.name).commit()
    }

    private fun addCommentFragmentByBattle(battleChallengeVideoData: BattleChallengeVideoData) {
        //add는 기존 데이터를 유지하면서 새로운 뷰가 올라감
        supportFragmentManager.beginTransaction().add(R.id.bounce_activity_comment_container, CommentFragment.newInstance(battleChallengeVideoData), CommentFragment::class.java.name).commit()
    }

    private fun openFullScreenImage(imageUrl: String) {
        val intent = Intent(this, FullScreenImageActivity::class.java)
        intent.putExtra("intent_data_full_screen_image_data", imageUrl)
        startActivity(intent)
    }

    private fun openUserProfile(nickName: String) {
        val intent = Intent(this, UserProfileActivity::class.java)
        intent.putExtra("intent_data_user_nick_name_data", nickName)
        startActivity(intent)
    }

    /**
     * This skips super and finishes directly. The launching intent is reused as the result data,
     * so the caller gets its own extras back plus the count.
     */
    override fun onBackPressed() {

        intent.putExtra("intent_data_comment_count_data", mCommentCount)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bounce_activity_comment)

        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState != null) return

        // The cast to a nullable type turns a missing extra into null, which selects the index
        // path.
        val battleChallengeVideoData = intent.getSerializableExtra("intent_data_battle_content_data") as BattleChallengeVideoData?

        if (battleChallengeVideoData != null) {
            addCommentFragmentByBattle(battleChallengeVideoData)
        } else {
            // The index must be sent as a decimal string, because it is read with getStringExtra
            // and then parsed with toInt.
            val commentTypeIndex = intent.getStringExtra("intent_data_push_type_index_data")
            addCommentFragmentByIndex(commentTypeIndex.toInt())
        }
    }

    override fun onFullScreenImage(imageUrl: String) {
        openFullScreenImage(imageUrl)
    }

    override fun onPublicProfile(nickName: String) {
        openUserProfile(nickName)
    }

    /**
     * Routing through onBackPressed makes this exit set the same comment-count result as the back
     * key.
     */
    override fun onFinish() {
        onBackPressed()
    }
}
