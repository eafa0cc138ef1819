/*
 * Hosts the notification screens in one container: the list fragment is added first, and when it
 * asks for a notification's detail, the detail fragment replaces it and is pushed on the back
 * stack. The detail fragment's back and finish callbacks map to the activity's back press and
 * finish.
 */
package com.dalvato.bounce.Notification

import android.os.Bundle

import com.dalvato.bounce.Base.BounceActivity
import com.dalvato.bounce.Data.NotificationData
import com.dalvato.bounce.R

class NotificationActivity : BounceActivity(),
        NotificationFragment.OnNotificationFragmentListener,
        NotificationDetailFragment.OnNotificationDetailFragmentListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bounce_activity_notification)
        // A recreated activity gets its fragments back from the saved state.
        if (savedInstanceState == null) showListFragment()
    }

    private fun showListFragment() {
        val transaction = supportFragmentManager.beginTransaction()
        // Tagging with the class name lets the fragment be found again by tag.
        var tag = NotificationFragment::class.java.name
        transaction.add(R.id.bounce_activity_notification_container, NotificationFragment.newInstance(), tag)
                .commit()
    }

    private fun showDetailFragment(data: NotificationData) {
        val transaction = supportFragmentManager.beginTransaction()
        var tag = NotificationDetailFragment::class.java.name
        // Because of addToBackStack, a back press pops this replace and restores the list instead
        // of closing the activity.
        transaction.replace(R.id.bounce_activity_notification_container, NotificationDetailFragment.newInstance(data), tag)
                .addToBackStack(tag)
                .commit()
    }


    override fun onNotificationDetailScreen(data: NotificationData) {
        showDetailFragment(data)
    }


    override fun onBack() {
        // With the detail shown, this pops the transaction pushed by showDetailFragment.
        onBackPressed()
    }

    override fun onFinish() {
        finish()
    }
}
