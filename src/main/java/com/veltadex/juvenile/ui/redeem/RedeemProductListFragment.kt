/*
 * Shows redeemable products in a two-column grid below a full-width first item, with
 * pull-to-refresh and endless scrolling driving RedeemProductListViewModel. initViews wires the
 * views, starts observing and loads page one. Each ApiResponse posted to products ends the
 * refresh, shows any error and hands the list to the adapter's differ. The point balance comes
 * separately from UserRepository.userLiveData. redeemProduct is the adapter's callback: virtual
 * items go through a confirm dialog, and other items go through DeliveryAddressFragment, whose
 * result reloads the list.
 */
package com.veltadex.juvenile.ui.redeem

import android.os.Build
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltadex.juvenile.AppResources.ViewIds
import com.veltadex.juvenile.R
import com.veltadex.juvenile.core.analytics.AnalyticsManager
import com.veltadex.juvenile.core.api.ApiResponse
import com.veltadex.juvenile.core.api.showError
import com.veltadex.juvenile.data.UserRepository
import com.veltadex.juvenile.device.AppLogger
import com.veltadex.juvenile.ui.base.BaseFragment
import com.veltadex.juvenile.ui.base.dpToPx
import com.veltadex.juvenile.ui.base.showToast
import com.veltadex.juvenile.ui.model.RedeemProduct
import com.veltadex.juvenile.ui.model.User
import com.veltadex.juvenile.ui.slideguide.EndlessScrollListener
import com.veltadex.juvenile.ui.widget.LoadingHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout

class RedeemProductListFragment : BaseFragment(), RedeemProductHandler {
    companion object {
        fun newInstance(): RedeemProductListFragment = RedeemProductListFragment()
    }

    /**
     * Scoped to this fragment through ViewModelProviders, so it survives configuration changes and
     * keeps its pager state.
     */
    private lateinit var viewModel: RedeemProductListViewModel
    /**
     * Kept as a field because the scroll listener reads its first visible position to fade the
     * title.
     */
    private lateinit var layoutManager: GridLayoutManager
    private lateinit var adapter: RedeemProductAdapter

    override fun getLayoutRes(): Int = R.layout.fragment_redeem_product_list

    override fun initViews() {
        viewModel = ViewModelProviders.of(this).get(RedeemProductListViewModel::class.java)
        requireView().findViewById<ImageView>(ViewIds.back).apply {
            setOnClickListener { activity?.onBackPressed() }
        }
        requireView().findViewById<TextView>(ViewIds.orderList).apply {
            setOnClickListener(OrderListClickListener)
        }
        // The layout's own load-more is turned off, so it handles only pull-to-refresh;
        // EndlessScrollListener on the list drives paging instead.
        requireView().findViewById<SmartRefreshLayout>(ViewIds.refreshLayout).apply {
            setEnableLoadMore(false)
            setEnableAutoLoadMore(false)
            setEnableOverScrollDrag(false)

            setOnRefreshListener { loadFirstPage() }
            // The non-null assertion throws if the fragment has no context at this point.
            setRefreshHeader(LoadingHeader(this@RedeemProductListFragment.context!!))
        }
        // Two spans per row; GridSpanSizeLookup gives position 0 both spans, and
        // ItemSpacingDecoration assumes the same arrangement.
        layoutManager = GridLayoutManager(context, 2)
        layoutManager.spanSizeLookup = GridSpanSizeLookup()
        adapter = RedeemProductAdapter(this@RedeemProductListFragment)
        requireView().findViewById<RecyclerView>(ViewIds.recyclerView).apply {
            layoutManager = this@RedeemProductListFragment.layoutManager
            adapter = this@RedeemProductListFragment.adapter
            // Asks for the next page near the end of the list; the view model ignores the request
            // when the pager has no next page.
            addOnScrollListener(EndlessScrollListener(onLoadMore = { loadNextPage() }))
            // Scroll distance over which the title fades in; it falls back to 0 when there is no
            // context.
            val scrollChange = this@RedeemProductListFragment.context?.dpToPx(126f) ?: 0
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // While the first item is visible, title alpha follows the scroll offset: 63dp
                    // into the 126dp range gives 0.5, capped at 1. Once the first item is scrolled
                    // away, the title stays fully opaque.
                    if (this@RedeemProductListFragment.layoutManager.findFirstVisibleItemPosition() == 0) {
                        requireView().findViewById<TextView>(ViewIds.title).apply {
                            alpha = minOf(recyclerView.computeVerticalScrollOffset().toFloat() / scrollChange, 1f)
                        }
                    } else {
                        requireView().findViewById<TextView>(ViewIds.title).apply { alpha = 1f }
                    }
                }
            })
            // 15dp at the screen edges and 5.5dp on each side of the centre, which leaves an 11dp
            // gap between the two columns.
            val outerSpacing = this@RedeemProductListFragment.context?.dpToPx(15f) ?: 0
            val innerSpacing = this@RedeemProductListFragment.context?.dpToPx(5.5f) ?: 0
            addItemDecoration(ItemSpacingDecoration(outerSpacing, innerSpacing))
        }

        observeViewModel()
        loadFirstPage()
    }

    /**
     * Lays content out under a translucent status bar and clears the light-status-bar bit so the
     * icons draw light; onStop reverses this.
     */
    override fun onStart() {
        super.onStart()
        activity?.window?.apply {
            addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity?.window?.decorView?.apply {
                systemUiVisibility = systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
        }
    }

    /**
     * Removes onStart's window flags. On M and later, it sets systemUiVisibility to the
     * light-status-bar flag alone, which also clears any other visibility flags.
     */
    override fun onStop() {
        super.onStop()
        activity?.window?.apply {
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity?.window?.decorView?.apply {
                systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The same page name is used here and in onPause, so the start and end calls pair up.
        context?.let { AnalyticsManager.getOrCreate(it).onPageStart("我的积分") }
    }

    override fun onPause() {
        super.onPause()
        context?.let { AnalyticsManager.getOrCreate(it).onPageEnd("我的积分") }
    }

    /**
     * Every non-loading response, whether it carries data or an error, ends the refresh animation.
     * The adapter receives the pager's whole accumulated list each time, not only the newest page.
     */
    private fun observeViewModel() {
        viewModel.products.observe(viewLifecycleOwner, Observer {
            if (it.status != ApiResponse.ResponseStatus.Loading)
                requireView().findViewById<SmartRefreshLayout>(ViewIds.refreshLayout).finishRefresh()
            it.error?.let { error -> error.showError(context) }
            it?.data?.let { adapter.differ.submitList(it) }
        })
        // Pushes the point balance to the adapter whenever the shared user data changes.
        UserRepository.userLiveData.observe(viewLifecycleOwner, Observer<User> {
            adapter.setPoint(it.point)
        })
    }

    private fun loadFirstPage() {
        viewModel.loadProducts()
    }

    private fun loadNextPage() {
        viewModel.loadMoreProducts()
    }

    /**
     * Virtual products are confirmed in a dialog tagged "confirm", and any existing one is
     * dismissed first so at most one is shown. Without productInfo, the dialog's name and point
     * cost are unavailable, so the request is only logged.
     */
    override fun redeemProduct(productId: Int, virtual: Boolean, productInfo: RedeemProduct?) {
        if (virtual) {
            childFragmentManager.findFragmentByTag("confirm")?.let { (it as? DialogFragment)?.dismiss() }
            if (productInfo == null) {
                AppLogger.warn(this, "Request redeem confirm dialog with null product info. Request abandoned.")
            } else {
                RedeemConfirmDialog.newInstance(productId, productInfo.name, productInfo.point).apply {
                    listener = this@RedeemProductListFragment
                    show(this@RedeemProductListFragment.childFragmentManager, "confirm")
                }
            }
        } else {
            // Physical products open DeliveryAddressFragment for the product. When its result
            // callback fires, a success toast appears and the list reloads from page one.
            context?.let {
                DeliveryAddressFragment.newInstance(productId).createHostIntent(it).apply {
                    startForResult(this, 114, callback = {
                        showToast(R.string.redeem_success, Toast.LENGTH_SHORT)
                        loadFirstPage()
                    })
                }
            }
        }
    }
}
