/*
 * Collects a delivery address for redeeming a product and submits it through RedeemViewModel.
 * initViews must run first: it creates the view model and attaches one shared text watcher to all
 * five fields, so every edit re-evaluates the submit button. It then observes the results before
 * asking for the saved address. A loaded address fills only the fields that are still blank.
 * Loading and errors from the redeem come through one observed result, and a successful redeem
 * closes the host activity with RESULT_OK.
 */
package com.veltadex.juvenile.ui.redeem

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.veltadex.juvenile.AppResources
import com.veltadex.juvenile.R
import com.veltadex.juvenile.core.analytics.AnalyticsManager
import com.veltadex.juvenile.core.api.ApiResponse.ResponseStatus
import com.veltadex.juvenile.core.api.showError
import com.veltadex.juvenile.ui.base.BaseFragment
import com.veltadex.juvenile.ui.base.showToast
import com.veltadex.juvenile.ui.model.DeliveryAddress
import com.veltadex.juvenile.ui.widget.LoadingView

class DeliveryAddressFragment : BaseFragment() {

    companion object Factory {
        /**
         * The product id travels in the arguments bundle under "product_id". submitRedeem reads it
         * back with -1 as the marker for a missing value, so callers must pass a real id.
         */
        fun newInstance(productId: Int): DeliveryAddressFragment {
            val fragment = DeliveryAddressFragment()
            fragment.arguments = Bundle().apply {
                putInt("product_id", productId)
            }
            return fragment
        }
    }

    private lateinit var viewModel: RedeemViewModel

    override fun getLayoutRes(): Int {
        return R.layout.fragment_redeem_delivery_address
    }

    override fun initViews() {
        // The view model is scoped to this fragment, so it and its LiveData survive configuration
        // changes but are not shared with other fragments of the activity.
        viewModel = ViewModelProviders.of(this).get(RedeemViewModel::class.java)
        view!!.findViewById<ImageView>(AppResources.ViewIds.back)
            .setOnClickListener { activity?.onBackPressed() }

        // One watcher instance serves all five fields, and only afterTextChanged does work. It
        // recomputes the submit button on each edit, including the setText calls made by
        // fillAddressFields.
        val textWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                updateSubmitButton()
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {

            }

        }
        view!!.findViewById<EditText>(AppResources.ViewIds.name).addTextChangedListener(textWatcher)
        view!!.findViewById<EditText>(AppResources.ViewIds.phone)
            .addTextChangedListener(textWatcher)
        view!!.findViewById<EditText>(AppResources.ViewIds.province)
            .addTextChangedListener(textWatcher)
        view!!.findViewById<EditText>(AppResources.ViewIds.city).addTextChangedListener(textWatcher)
        view!!.findViewById<EditText>(AppResources.ViewIds.address)
            .addTextChangedListener(textWatcher)

        view!!.findViewById<TextView>(AppResources.ViewIds.submit)
            .setOnClickListener { submitRedeem() }

        // Sets the starting enabled state, because the watcher fires only on later edits; when all
        // fields are blank the button starts disabled.
        updateSubmitButton()
        // This must follow the viewModel assignment above, since observeViewModel reads the
        // lateinit field.
        observeViewModel()
        viewModel.loadAddress()
    }

    override fun onResume() {
        super.onResume()
        context?.apply {
            // onPause reports the same page name, so the start and end events bracket the time
            // this screen is visible.
            val manager = AnalyticsManager.getOrCreate(this)
            manager.onPageStart("收货地址页")
        }
    }

    override fun onPause() {
        super.onPause()
        context?.apply {
            val manager = AnalyticsManager.getOrCreate(this)
            manager.onPageEnd("收货地址页")
        }
    }

    private fun observeViewModel() {
        // Only the data part is used, so loading and error states of the address load leave the
        // form untouched and the fields stay open for manual entry.
        viewModel.addressResult.observe(viewLifecycleOwner, Observer {
            it.data?.apply {
                fillAddressFields(this)
            }
        })
        viewModel.redeemResult.observe(viewLifecycleOwner, Observer {
            // An error is shown on every emission that carries one, and the loading view is then
            // toggled by status.
            it.error?.apply {
                showError(this, context)
            }

            if (it.status == ResponseStatus.Loading) {
                view!!.findViewById<LoadingView>(AppResources.ViewIds.loadingView).show(true)
            } else {
                view!!.findViewById<LoadingView>(AppResources.ViewIds.loadingView).hide()
            }
            // Success ends the whole host activity and returns RESULT_OK to whatever started it
            // for a result.
            if (it.status == ResponseStatus.Success) {
                activity?.apply {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        })
    }

    /**
     * Each field is filled only when it is blank, so text typed before the load finished is kept.
     * For example, a typed name stays while an empty city takes address.city.
     */
    private fun fillAddressFields(address: DeliveryAddress) {
        view!!.findViewById<EditText>(AppResources.ViewIds.name).apply {
            if (text.isNullOrBlank()) {
                this.setText(address.name)
            }
        }
        view!!.findViewById<EditText>(AppResources.ViewIds.phone).apply {
            if (text.isNullOrBlank()) {
                setText(address.phone)
            }
        }
        view!!.findViewById<EditText>(AppResources.ViewIds.province).apply {
            if (text.isNullOrBlank()) {
                setText(address.province)
            }
        }
        view!!.findViewById<EditText>(AppResources.ViewIds.city).apply {
            if (text.isNullOrBlank()) {
                setText(address.city)
            }
        }
        view!!.findViewById<EditText>(AppResources.ViewIds.address).apply {
            if (text.isNullOrBlank()) {
                setText(address.address)
            }
        }
    }

    private fun updateSubmitButton() {
        view!!.findViewById<TextView>(AppResources.ViewIds.submit).apply {
            // The button is enabled only when name, province, city and address are non-blank and
            // the phone passes isPhoneValid; text made only of whitespace counts as blank.
            isEnabled = !view!!.findViewById<EditText>(AppResources.ViewIds.name).text.isNullOrBlank() &&
                    isPhoneValid() &&
                    !view!!.findViewById<EditText>(AppResources.ViewIds.province).text.isNullOrBlank() &&
                    !view!!.findViewById<EditText>(AppResources.ViewIds.city).text.isNullOrBlank() &&
                    !view!!.findViewById<EditText>(AppResources.ViewIds.address).text.isNullOrBlank()
        }
    }

    private fun isPhoneValid(): Boolean {
        val phone = view!!.findViewById<EditText>(AppResources.ViewIds.phone).text
        if (phone.isNullOrBlank()) {
            return false
        }
        // The check works on the trimmed text. "13800000000" has 11 characters starting with '1'
        // and passes, while " 1380000000 " trims to 10 characters and fails. The other characters
        // are not examined.
        if (phone.trim().length != 11 || phone.trim().first() != '1') {
            return false
        }
        return true
    }

    private fun submitRedeem() {
        // Missing arguments and a missing key both give -1, which stops with a toast instead of
        // sending an invalid id.
        val productId = arguments?.getInt("product_id", -1) ?: -1
        if (productId == -1) {
            showToast(this, "无效的商品ID，请返回重试", Toast.LENGTH_SHORT)
            return
        }
        // Values are trimmed before sending, matching the blank checks that gated the submit
        // button.
        val name = view!!.findViewById<EditText>(AppResources.ViewIds.name).text.trim().toString()
        val phone = view!!.findViewById<EditText>(AppResources.ViewIds.phone).text.trim().toString()
        val province =
            view!!.findViewById<EditText>(AppResources.ViewIds.province).text.trim().toString()
        val city = view!!.findViewById<EditText>(AppResources.ViewIds.city).text.trim().toString()
        val address = view!!.findViewById<EditText>(AppResources.ViewIds.address).text.trim().toString()
        // The outcome arrives later through redeemResult and is handled in observeViewModel.
        viewModel.redeemProduct(
            productId, DeliveryAddress(
                name = name,
                phone = phone,
                province = province,
                city = city,
                address = address
            )
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
