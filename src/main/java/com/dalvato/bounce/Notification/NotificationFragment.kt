/*
 * Shows a list of notifications in a RecyclerView where the user can check items, toggle
 * select-all, delete the checked items, go back or open a detail screen. The hosting Activity must
 * implement OnNotificationFragmentListener. Attaching stores the host and the Activity, onCreate
 * builds the adapter from that Activity, and onCreateView inflates the layout and runs initViews,
 * which wires the buttons and adapter callbacks and then fills the list. notificationList is the
 * shared state: the adapter's check callback writes flags into it, and updateDeleteButtonState and
 * applySelectAll derive checkedCount, allSelected and the button text and colours from it.
 */
package com.dalvato.bounce.Notification

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalvato.bounce.Adapter.NotificationAdapter
import com.dalvato.bounce.Base.BounceFragment
import com.dalvato.bounce.Data.NotificationData
import com.dalvato.bounce.R
import com.dalvato.bounce.Util.BounceLog

class NotificationFragment : BounceFragment() {
    companion object {
        /**
         * Creates the fragment with an empty argument Bundle; nothing in this class reads
         * arguments back.
         */
        fun newInstance(): NotificationFragment {
            val args = Bundle()
            val fragment = NotificationFragment()
            fragment.setArguments(args)
            return fragment
        }
    }

    /**
     * Callbacks to the host: onNotificationDetailScreen when a notification with a message is
     * tapped, onFinish when the back image is tapped.
     */
    interface OnNotificationFragmentListener {
        fun onNotificationDetailScreen(notificationData: NotificationData)

        fun onFinish()
    }

    private lateinit var activity: Activity
    private lateinit var container: View

    private lateinit var backImageView: ImageView
    private lateinit var selectAllTextView: TextView
    private lateinit var deleteTextView: TextView

    /**
     * Tracks whether every item is checked; the select-all button toggles it and
     * updateDeleteButtonState recomputes it.
     */
    private var allSelected = false
    /**
     * Number of checked items; the delete button ignores taps while this is zero or less.
     */
    private var checkedCount = 0

    private lateinit var recyclerView: RecyclerView
    private lateinit var notificationAdapter: NotificationAdapter
    private lateinit var listener: OnNotificationFragmentListener

    /**
     * Backing list handed to the adapter through setData; deleteSelectedItems may replace it with
     * a new list.
     */
    private var notificationList = ArrayList<NotificationData>()

    /**
     * With allSelected set, the list is cleared outright. Otherwise the unchecked items are copied
     * into a new list, which is given to the adapter and then becomes notificationList, so later
     * position-based checks index the rows the adapter shows. For example, six items with items 1
     * and 4 checked leave four.
     */
    private fun deleteSelectedItems() {
        if (allSelected) {
            notificationList.clear()
            notificationAdapter.setData(notificationList)
            // After clearing, the loop finds no unchecked item, so isAllCheck stays true:
            // allSelected stays true, checkedCount becomes 0 and the delete text takes
            // text_color_999999.
            updateDeleteButtonState()
        } else {
            val remainingList = ArrayList<NotificationData>()

            for (i in notificationList.indices) {
                BounceLog().d("jdoe, deleteNotificationItem $i")
                if (!notificationList[i].getIsCheck()) {
                    remainingList.add(notificationList[i])
                }
            }

            notificationAdapter.setData(remainingList)
            notificationList = remainingList
        }
    }

    /**
     * Builds six unchecked items (i from 0 to 5) that share one time, the current epoch seconds as
     * a string. Only items 0 and 3 get a non-empty message, so only those two open the detail
     * screen when tapped.
     */
    private fun loadDummyData() {
        val currentTimeStamp = System.currentTimeMillis() / 1000
        val date = currentTimeStamp.toString()

        // Clearing first keeps a repeated call from doubling the list.
        notificationList.clear()
        for (i in 0..5) {
            val notificationData = NotificationData()
            if (i == 0) {
                notificationData.setIsCheck(false)
                notificationData.title = "klsajdsjlksjalkdsjldasjlsdjskjkaddskjashadkdhsahsadkdskhasdkjhsdjkahs"
                notificationData.message = "aklsjsajkldjlsadjlksjlsjalasjlkdasjlsadjlksajlasd"
                notificationData.time = date
            } else if (i == 1) {
                notificationData.setIsCheck(false)
                notificationData.title = "klsajdsjlksjalkdsjldasjlsdjskjkaddskjashadkdhsahsadkdskhasdkjhsdjkahs"
                notificationData.message = ""
                notificationData.time = date
            } else if (i == 2) {
                notificationData.setIsCheck(false)
                notificationData.title = "klsajdsjlksjalkdsjldasjlsdjskjkaddskjashadkdhsahsadkdskhasdkjhsdjkahs"
                notificationData.message = ""
                notificationData.time = date
            } else if (i == 3) {
                notificationData.setIsCheck(false)
                notificationData.title = "klsajdsjlksjalkdsjldasjlsdjskjkaddskjashadkdhsahsadkdskhasdkjhsdjkahs"
                notificationData.message = "aklsjsajkldjlsadjlksjlsjalasjlkdasjlsadjlksajlasd"
                notificationData.time = date
            } else if (i == 4) {
                notificationData.setIsCheck(false)
                notificationData.title = "klsajdsjlksjalkdsjldasjlsdjskjkaddskjashadkdhsahsadkdskhasdkjhsdjkahs"
                notificationData.message = ""
                notificationData.time = date
            } else if (i == 5) {
                notificationData.setIsCheck(false)
                notificationData.title = "klsajdsjlksjalkdsjldasjlsdjskjkaddskjashadkdhsahsadkdskhasdkjhsdjkahs"
                notificationData.message = ""
                notificationData.time = date
            }

            notificationList.add(notificationData)
        }

        notificationAdapter.setData(notificationList)
    }

    /**
     * Must run after onCreate, because it uses notificationAdapter and activity. It loads the data
     * last, once the adapter is already attached to the RecyclerView.
     */
    private fun initViews() {
        backImageView =
            container.findViewById<ImageView>(R.id.bounce_fragment_notification_back_image_view)
        backImageView.setOnClickListener(View.OnClickListener { listener.onFinish() })

        selectAllTextView =
            container.findViewById<TextView>(R.id.bounce_fragment_notification_select_all_text_view)
        selectAllTextView.setOnClickListener(View.OnClickListener {
            // The flag is flipped before applySelectAll, so that call checks or unchecks every
            // item to match the new state.
            allSelected = !allSelected
            applySelectAll()
        })

        deleteTextView =
            container.findViewById<TextView>(R.id.bounce_fragment_notification_delete_text_view)
        deleteTextView.setOnClickListener(View.OnClickListener {
            if (checkedCount <= 0) {
                return@OnClickListener
            }

            deleteSelectedItems()
        })

        recyclerView = container
            .findViewById<RecyclerView>(R.id.bounce_fragment_notification_recycler_view)
        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(
            LinearLayoutManager(
                activity, LinearLayoutManager.VERTICAL,
                false
            )
        )

        // The adapter reports row taps and checkbox changes here; both callbacks read or write
        // notificationList.
        notificationAdapter.setOnNotificationItemClickListener(object :
            NotificationAdapter.OnNotificationItemClickListener {
            override fun onClick(notificationData: NotificationData?) {
                // TextUtils.isEmpty is true for a null or empty message, so items without a
                // message do nothing, and the !! below is reached only with a non-null item.
                if (!TextUtils.isEmpty(notificationData?.message)) {
                    listener.onNotificationDetailScreen(notificationData!!)
                }
            }

            override fun onCheck(notificationData: NotificationData?, position: Int) {
                // Copies the adapter's check flag into the item at position, then recounts. A null
                // notificationData throws NullPointerException at the !!.
                for (i in notificationList.indices) {
                    if (i == position) {
                        notificationList.get(i)
                            .setIsCheck(notificationData?.getIsCheck()!!)
                    }
                }

                updateDeleteButtonState()
            }
        })

        // Lets the recycled-view pool for view type 0 keep up to 25 rows.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 25)
        recyclerView.setAdapter(notificationAdapter)

        loadDummyData()
    }

    /**
     * Recounts checked items and derives the button states from the count. For example, six items
     * with two checked give checkedCount 2 and isAllCheck false, so the delete text takes
     * text_color_cd36a6 and select-all shows text_select_all.
     */
    private fun updateDeleteButtonState() {
        var isAllCheck = true

        checkedCount = 0
        for (i in notificationList.indices) {
            if (!notificationList[i].getIsCheck()) {
                isAllCheck = false
            } else {
                checkedCount++
            }
        }

        if (checkedCount > 0) {
            deleteTextView.setTextColor(
                ContextCompat.getColor(
                    activity,
                    com.dalvato.bounce.R.color.text_color_cd36a6
                )
            )
        } else {
            deleteTextView.setTextColor(
                ContextCompat.getColor(
                    activity,
                    com.dalvato.bounce.R.color.text_color_999999
                )
            )
        }

        // Keeps allSelected in step with the items, so the next select-all tap flips from the
        // correct state.
        if (isAllCheck) {
            allSelected = true
            selectAllTextView.setText(
                activity.getResources()
                    .getString(com.dalvato.bounce.R.string.text_select_cancel)
            )
        } else {
            allSelected = false
            selectAllTextView.setText(
                activity.getResources().getString(com.dalvato.bounce.R.string.text_select_all)
            )
        }
    }

    /**
     * Writes allSelected into every item and refreshes the adapter. It sets the counter and views
     * directly without recounting, so checkedCount becomes the list size or 0.
     */
    private fun applySelectAll() {
        var notificationData: NotificationData
        for (i in notificationList.indices) {
            notificationData = notificationList[i]
            notificationData.setIsCheck(allSelected)
        }

        notificationAdapter.setData(notificationList)

        if (allSelected) {
            checkedCount = notificationList.size
            selectAllTextView.setText(
                activity.getResources()
                    .getString(com.dalvato.bounce.R.string.text_select_cancel)
            )
            deleteTextView.setTextColor(
                ContextCompat.getColor(
                    activity,
                    com.dalvato.bounce.R.color.text_color_cd36a6
                )
            )
        } else {
            checkedCount = 0
            selectAllTextView.setText(
                activity.getResources().getString(com.dalvato.bounce.R.string.text_select_all)
            )
            deleteTextView.setTextColor(
                ContextCompat.getColor(
                    activity,
                    com.dalvato.bounce.R.color.text_color_999999
                )
            )
        }
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)

        // Kept for resource lookups, colours and constructing the adapter.
        this.activity = activity

        // Older platforms only deliver onAttach(Activity)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity)
        }
    }

    /**
     * Throws RuntimeException unless the context implements the listener, so a host without it
     * fails at attach time.
     */
    protected fun onAttachToContext(context: Context) {
        if (context is OnNotificationFragmentListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnNotificationFragmentListener")
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Built here from the activity stored during attach and before onCreateView, whose
        // initViews call needs it.
        notificationAdapter = NotificationAdapter(activity)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated with attachToRoot false; the fragment framework adds the returned view to the
        // container itself.
        this.container = inflater.inflate(
            R.layout.bounce_fragment_notification,
            container,
            false
        )
        initViews()

        return this.container
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Assigns activity and listener only when the context implements the listener interface;
        // for any other context this method assigns neither.
        if (context is OnNotificationFragmentListener) {
            activity = context as Activity

            if (context is OnNotificationFragmentListener) {
                this.listener = context
            } else {
                throw RuntimeException(context.toString() + " must implement OnNotificationFragmentListener")
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
