/*
 * Screen listing redeem orders, with pull-to-refresh and paging on scroll. initViews connects the
 * views to RedeemOrderViewModel, starts observing its result and then requests page 1; scrolling
 * near the end calls loadMore. Every response passes through observeData, which stops the refresh
 * indicator, shows errors and hands the list to the adapter's differ. onStart and onStop switch
 * the status bar styling, and onResume and onPause pair the analytics page events.
 */
package com.veltadex.juvenile.ui.redeem

import android.os.Build
import android.view.View
import android.view.WindowManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltadex.juvenile.R
import com.veltadex.juvenile.core.analytics.AnalyticsManager
import com.veltadex.juvenile.core.api.ApiResponse
import com.veltadex.juvenile.core.api.showError
import com.veltadex.juvenile.ui.base.BaseFragment
import com.veltadex.juvenile.ui.base.dpToPx
import com.veltadex.juvenile.ui.base.setVisible
import com.veltadex.juvenile.ui.slideguide.EndlessScrollListener
import com.veltadex.juvenile.ui.widget.LoadingHeader
import kotlinx.android.synthetic.main.fragment_redeem_order_list.*

class RedeemOrderListFragment : BaseFragment() {
    override fun getLayoutRes(): Int
        = R.layout.fragment_redeem_order_list

    private lateinit var viewModel: RedeemOrderViewModel

    private lateinit var adapter: RedeemOrderAdapter
    private lateinit var layoutManager: LinearLayoutManager

    override fun initViews() {
        viewModel = ViewModelProviders.of(this).get(RedeemOrderViewModel::class.java)
        back.setOnClickListener {
            activity?.onBackPressed()
        }

        // Only pull-to-refresh is enabled on this layout; further pages come from the
        // EndlessScrollListener below.
        refreshLayout.setEnableLoadMore(false)
        refreshLayout.setEnableAutoLoadMore(false)
        refreshLayout.setEnableOverScrollDrag(false)
        refreshLayout.setOnRefreshListener { this.refresh() }
        refreshLayout.setRefreshHeader(LoadingHeader(context!!))


        layoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = layoutManager
        adapter = RedeemOrderAdapter()
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(EndlessScrollListener {
            loadMore()
        })

        // Scroll distance over which the title fades in.
        val maxOffset = (context?.let { dpToPx(it, 18f) } ?: 0).toFloat()
        // While the header row is the first visible item, the title alpha follows the scroll
        // offset. For example, with a maxOffset of 54, an offset of 27 gives 0.5, and anything
        // past 54 clamps to 1. Once the header scrolls away, the title stays fully opaque.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                if (firstVisibleItemPosition == 0) {
                    val offset = recyclerView.computeVerticalScrollOffset().toFloat()
                    titleFade.alpha = minOf(offset / maxOffset, 1f)
                } else {
                    titleFade.alpha = 1.0f
                }
            }
        })
        observeData()

        // Loads page 1 as soon as the views are set up.
        refresh()
    }

    override fun onStart() {
        super.onStart()
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val oldValue = activity?.window?.decorView?.systemUiVisibility ?: 0
            // Clears only the light status bar bit and keeps the other visibility flags.
            activity?.window?.decorView?.systemUiVisibility = oldValue and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }

    override fun onStop() {
        super.onStop()
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Assigns the light status bar flag as the whole visibility value, so any other flags
            // set on the decor view are dropped.
            activity?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    override fun onResume() {
        super.onResume()
        context?.let {
            // The same page name is passed to onPageEnd in onPause, so the start and end events
            // pair up.
            AnalyticsManager.getOrCreate(it).onPageStart("兑换记录页")
        }
    }

    override fun onPause() {
        super.onPause()
        context?.let {
            AnalyticsManager.getOrCreate(it).onPageEnd("兑换记录页")
        }
    }


    private fun observeData() {
        viewModel.result.observe(viewLifecycleOwner, Observer { response ->
            if (response.status != ApiResponse.ResponseStatus.Loading) {
                refreshLayout.finishRefresh()
            }
            response.error?.let { showError(it, context) }

            // Responses without data leave the shown list unchanged; an empty list shows emptyHint
            // while the header row remains.
            response.data?.let {
                adapter.differ.submitList(it)
                emptyHint.setVisible(it.isEmpty())
            }
        })
    }

    private fun refresh() {
        viewModel.refresh()
    }

    private fun loadMore() {
        viewModel.loadMore()

    }

    companion object {
        fun newInstance() = RedeemOrderListFragment()
    }
}
