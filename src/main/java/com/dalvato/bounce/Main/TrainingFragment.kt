/*
 * Shows the training levels of the stage selected in MainActivity as a grid, and reloads them from
 * the server each time the fragment resumes. onAttach stores the host activity and its listener,
 * onCreate builds the adapter and the Volley queue, and onCreateView inflates the layout and wires
 * the grid and the help toggle. Each onResume calls getTrainingListData, whose success handler
 * stores the result in MAPP.USER_TRAINING_DATA and passes it to bindTrainingData to fill the
 * titles, help text and level list. Tapping an unlocked level sends a click request and asks the
 * host to open that level's detail screen.
 */
package com.dalvato.bounce.Main

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.dalvato.bounce.Adapter.TrainingAdapter
import com.dalvato.bounce.Base.BounceFragment
import com.dalvato.bounce.Data.TrainingLevelData
import com.dalvato.bounce.Data.TrainingMainData
import com.dalvato.bounce.R
import com.dalvato.bounce.Splash.SplashFragment
import com.dalvato.bounce.Util.BounceLog
import com.dalvato.bounce.Util.BounceManager
import com.dalvato.bounce.Util.ErrorRequest
import com.dalvato.bounce.Util.MAPP
import com.dalvato.bounce.Util.SharedPreferencesUtil
import com.google.firebase.analytics.FirebaseAnalytics

class TrainingFragment : BounceFragment() {

    private lateinit var mActivity: Activity;
    private lateinit var mView: View;
    private lateinit var mTrainingHelpView: View;
    private lateinit var mTrainingHelpTextView: TextView;
    private lateinit var mStageLevelTextView: TextView;
    private lateinit var mRecyclerView: RecyclerView;
    /**
     * Tracks whether the help panel is showing; each tap on the help image flips it and sets the
     * panel's visibility to match.
     */
    private var mHelpShown: Boolean                             = false;

    private lateinit var mTrainingAdapter: TrainingAdapter;
    private lateinit var mRequestQueue: RequestQueue;
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics;
    /**
     * Assigned by bindTrainingData before the adapter gets any items, so the item click handler
     * can read it to build stage titles.
     */
    private lateinit var mTrainingData: TrainingMainData;
    /**
     * Host callback, assigned in onAttach when the host implements OnTrainingFragmentListener.
     */
    private lateinit var mListener: OnTrainingFragmentListener;

    /**
     * training level click request
     */
    private fun requestContentsVideoClick(trainingLevelData: TrainingLevelData?){
        // The request runs only when a manager instance exists; success and coded failures are
        // ignored and text failures are only logged.
        val bounceManager: BounceManager? = BounceManager().getInstance();
        if (bounceManager != null){
            bounceManager.getContentsVideoClickAPI(mRequestQueue, object: BounceManager.RequestListener<String> {
                override fun onSuccess(resultData: String) {
                }

                override fun onFail(errorMsg: String?) {
                    BounceLog().d("wooks, errorMsg = " + errorMsg)
                }

                override fun onFail(code: Int?) {
                }
            }
            , MAPP.LOGIN_DATA.webToken
            , MAPP.LOGIN_DATA.email
            , MAPP.USER_TRAINING_DATA.siNumber
            , trainingLevelData!!.number
            , 0
            , BounceManager.CONTENTS_CLICK_TYPE_ENTER
            )
        }
    }

    @SuppressLint("SetTextI18n")
    private fun bindTrainingData(trainingMainData: TrainingMainData?){
        if (trainingMainData == null){
            return;
        }

        mTrainingData = trainingMainData;

        // A title longer than 10 characters is swapped for the subtitle, unless getTextEmptyCheck
        // flags the subtitle; e.g. siNumber 3 with a 12-character title and a subtitle gives "3. "
        // followed by the subtitle.
        if (trainingMainData.siTitle!!.length > 10
            && !getTextEmptyCheck(trainingMainData.siSubTitle!!)) {

            mStageLevelTextView.setText("${trainingMainData.siNumber}. ${trainingMainData.siSubTitle}");

        } else {

            mStageLevelTextView.setText("${trainingMainData.siNumber}. ${trainingMainData.siTitle}");
        }
        mTrainingHelpTextView.setText(trainingMainData.siDesc);

        mTrainingAdapter.setData(trainingMainData.levelListData);

        // recycler view position set
        mRecyclerView.scrollToPosition(0);
        // The host is told after the fragment's own views are filled, so it can refresh its user
        // display from the new data.
        mListener.onSetUserData();
    }

    private fun initViews(){
        mStageLevelTextView = mView.findViewById<TextView>(R.id.bounce_fragment_training_stage_level_text_view);

        mRecyclerView = mView.findViewById<RecyclerView>(R.id.bounce_fragment_training_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        // Tablets get three columns and phones get two.
        val spanCount: Int = if (isTablet(mActivity)) {
            3;
        } else {
            2;
        }
        val gridLayoutManager = GridLayoutManager(mActivity, spanCount);
        mRecyclerView.layoutManager = gridLayoutManager;
        mTrainingAdapter.setOnTrainingItemClickListener(object: TrainingAdapter.OnTrainingItemClickListener {
            override fun onClick(trainingItemData: TrainingLevelData?) {
                if (trainingItemData != null){
                    // Level locking: with userSlNumber 4, levels numbered 5 or higher show the
                    // "clear the previous level" toast, and levels up to 4 open.
                    val userClearNumber: Int = MAPP.USER_TRAINING_DATA.userSlNumber;
                    if (userClearNumber < trainingItemData.number){
                        showToast(mActivity, mActivity.resources.getString(R.string.text_error_previous_level_clear))
                    } else {
                        requestContentsVideoClick(trainingItemData);
                        // The title handed to the detail screen joins the stage number, the stage
                        // title and the level title, e.g. "3. <stage title> - <level title>".
                        trainingItemData.stageTitle = "${mTrainingData.siNumber}. ${mTrainingData.siTitle} - ${trainingItemData.title}";
                        mListener.onTrainingDetailScreen(trainingItemData);
                    }
                }
            }

        });

        // Keeps up to 25 recycled holders of view type 0, so a full grid can be reused when new
        // data arrives.
        mRecyclerView.getRecycledViewPool().setMaxRecycledViews(0, 25);
        mRecyclerView.adapter = mTrainingAdapter;
        // The listener reads mTrainingHelpView, which is assigned a few lines below; this works
        // because a tap can only come after initViews has returned.
        mView.findViewById<ImageView>(R.id.bounce_fragment_training_help_image_view).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                mHelpShown = !mHelpShown;
                if (!mHelpShown){
                    mTrainingHelpView.visibility = View.GONE;
                } else {
                    mTrainingHelpView.visibility = View.VISIBLE;
                }
            }

        })
        mTrainingHelpView = mView.findViewById<LinearLayout>(R.id.bounce_fragment_training_help_view);
        mTrainingHelpTextView = mView.findViewById<TextView>(R.id.bounce_fragment_training_help_text_view);
    }

    /**
     * get trainingList Data
     */
    fun getTrainingListData(selectStage: Int) {

        // Loads the level list for selectStage, using the token from MAPP.LOGIN_DATA and the email
        // saved in SharedPreferences.
        val bounceManager: BounceManager? = BounceManager().getInstance();
        if (bounceManager != null){
            bounceManager.getTrainingListData(mRequestQueue, object: BounceManager.RequestListener<TrainingMainData>{
                override fun onSuccess(data: TrainingMainData) {
                    // Stored globally first, so the click handler's userSlNumber check and
                    // requestContentsVideoClick's siNumber use this latest response.
                    MAPP.USER_TRAINING_DATA = data;
                    bindTrainingData(data)
                }

                override fun onFail(errorMsg: String?) {
                    BounceLog().d("wooks, errorMsg = " + errorMsg)
                }

                override fun onFail(code: Int?) {
                    // Both known error codes show the same server-error toast; any other code
                    // shows nothing.
                    when(code){
                        ErrorRequest.TRAINING_LIST_DATA_ERROR_REQUEST_USER_ERROR -> {
                            showToast(mActivity, mActivity.resources.getString(R.string.text_server_error));
                        }
                        ErrorRequest.TRAINING_LIST_DATA_ERROR_REQUEST_NO_EMAIL -> {
                            showToast(mActivity, mActivity.resources.getString(R.string.text_server_error));
                        }
                    }
                }
            }
            , MAPP.LOGIN_DATA.webToken
            , SharedPreferencesUtil().getUserEmail(mActivity)
            , selectStage
            )
        }
    }

    companion object{
        /**
         * Creates a new instance of this fragment.
         *
         * @return A new instance of fragment TrainingFragment.
         */
        fun newInstance(): TrainingFragment{
            val fragment = TrainingFragment();
            val args: Bundle = Bundle();
            fragment.arguments = args;
            return fragment;
        }
    }

    /**
     * Activity overload of onAttach; on versions below M it also runs the listener check, which
     * throws when the host lacks the interface.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        this.mActivity = activity
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            this.onAttachToContext(activity);
        }
    }

    /**
     * Fails fast with a RuntimeException when the host cannot receive this fragment's callbacks.
     */
    protected fun onAttachToContext(context: Context){
        if (context !is OnTrainingFragmentListener){
            throw RuntimeException(context.toString() + " must implement OnTrainingFragmentListener")
        }
        this.mListener = context;
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Relies on mActivity, which onAttach assigns before onCreate in the fragment lifecycle.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mActivity)

        val bundle = Bundle()
        // The screen-view event is logged with SplashFragment's class name for both the screen
        // name and the screen class.
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, SplashFragment()::class.java.name)
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, SplashFragment()::class.java.name)
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)

        // instance variable
        mTrainingAdapter = TrainingAdapter(mActivity);
        // One queue per fragment instance; it is stopped in onDestroy.
        mRequestQueue = Volley.newRequestQueue(mActivity);
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        mView = inflater.inflate(R.layout.bounce_fragment_training, container, false);

        // init views
        initViews();

        return mView;
    }

    override fun onResume() {
        super.onResume()
        BounceLog().e("wooks, mSelectStage = ${MainActivity.mSelectStage}")
        // Reloading on every resume means the cleared level and the lock state are fresh after
        // returning from a detail screen.
        getTrainingListData(MainActivity.mSelectStage);
    }

    override fun onDetach() {
        super.onDetach()
    }

    /**
     * Context overload; it sets mActivity and mListener only when the context implements
     * OnTrainingFragmentListener.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        val isListener: Boolean = context is OnTrainingFragmentListener;
        if (isListener){
            mActivity = context as Activity
            if (isListener) {
                mListener = context as OnTrainingFragmentListener
            } else {
                throw RuntimeException(context.toString() + " must implement OnTrainingFragmentListener")
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the fragment's queue so it does no more network work once the fragment is
        // destroyed.
        mRequestQueue.stop();
    }

    /**
     * Callbacks the host activity must provide: onSetUserData after each bind, and
     * onTrainingDetailScreen when an unlocked level is tapped.
     */
    interface OnTrainingFragmentListener{
        fun onFinish();
        fun onSetUserData();
        fun onTrainingDetailScreen(trainingItemData: TrainingLevelData);
    }

}
