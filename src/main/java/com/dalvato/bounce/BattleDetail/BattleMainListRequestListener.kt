/*
 * Takes a battle main list response and pushes the matching battle back into a
 * BattleDetailFragment, which must be assigned to fragment before any callback runs. On success it
 * looks for the battle whose position equals the fragment's battleData.position, swaps it in, and
 * reruns initViews with isInitialSelection set so the tab setup skips its own reload. Failures
 * stop the refresh spinner and reset the same flags.
 */
package com.dalvato.bounce.BattleDetail

import com.dalvato.bounce.Data.BattleMainData
import com.dalvato.bounce.R
import com.dalvato.bounce.Util.BounceLog
import com.dalvato.bounce.Util.BounceManager
import com.dalvato.bounce.Util.ErrorRequest

class BattleMainListRequestListener : BounceManager.RequestListener<BattleMainData> {

    internal lateinit var fragment: BattleDetailFragment

    override fun onSuccess(resultData: BattleMainData) {
        val tabSize = resultData.battleListData.size
        // The first match wins. If no position matches, the fragment keeps its old battleData.
        for (i in 0 until tabSize) {
            if (fragment.battleData.position == resultData.battleListData[i].position) {
                fragment.battleData = resultData.battleListData[i]
                break
            }
        }
        fragment.isPaused = false
        fragment.isInitialSelection = true
        fragment.initViews()
    }

    override fun onFail(errorCode: Int?) {
        fragment.swipeRefreshLayout.isRefreshing = false
        fragment.isPaused = false
        fragment.isInitialSelection = true
        // Only these four codes show a server-error toast; other codes get only the flag reset.
        when (errorCode) {
            ErrorRequest.BATTLE_MAIN_LIST_ERROR_REQUEST_BATTLE_DB_ERROR,
            ErrorRequest.BATTLE_MAIN_LIST_ERROR_REQUEST_BATTLE_QUERY_ERROR,
            ErrorRequest.BATTLE_MAIN_LIST_ERROR_REQUEST_GET_BATTLE_INFO_ERROR,
            ErrorRequest.BATTLE_MAIN_LIST_ERROR_REQUEST_PAGE_NUMBER_ERROR -> {
                fragment.showToast(fragment.mActivity, fragment.mActivity.resources.getString(R.string.text_server_error))
            }
            else -> {}
        }
    }

    override fun onFail(errorMsg: String?) {
        BounceLog().d("alex, errorMsg = $errorMsg")
        fragment.swipeRefreshLayout.isRefreshing = false
        fragment.isPaused = false
        fragment.isInitialSelection = true
    }


}
