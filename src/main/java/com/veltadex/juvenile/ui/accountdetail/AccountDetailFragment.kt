/*
 * Shows the user held by the view model's userState and lets it be edited: avatar, nickname and
 * gender. initViews builds the nickname and gender rows, wires the click handlers, then observes
 * the AvatarViewModel's userState and avatarUpload LiveData, so the rows refresh whenever a user
 * is published. An avatar goes from the album picker or the camera, through a square UCrop crop
 * into a new file, and is then shown locally and passed to uploadAvatar, while the loading view
 * follows that upload's status. Nickname and gender edits copy the current user with one field
 * changed and pass the copy to updateUser.
 */
package com.veltadex.juvenile.ui.accountdetail

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.veltadex.juvenile.R
import com.veltadex.juvenile.core.analytics.AnalyticsManager
import com.veltadex.juvenile.core.api.ApiResponse
import com.veltadex.juvenile.device.AppLogger
import com.veltadex.juvenile.device.textWidth
import com.veltadex.juvenile.ui.RequestCode
import com.veltadex.juvenile.ui.base.BaseFragment
import com.veltadex.juvenile.ui.base.setVisible
import com.veltadex.juvenile.ui.base.showToast
import com.veltadex.juvenile.ui.model.User
import com.veltadex.juvenile.ui.slideguide.ImageLoader
import com.veltadex.juvenile.ui.widget.InfoViewHolder
import com.veltadex.juvenile.ui.widget.LoadingView
import com.veltadex.juvenile.ui.widget.SettingViewHolder
import com.yalantis.ucrop.UCrop
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AccountDetailFragment : BaseFragment() {

    companion object {
        fun newInstance(): AccountDetailFragment {
            return AccountDetailFragment()
        }
    }

    /**
     * The view model is scoped to this fragment through ViewModelProviders.of(this), so it
     * outlives configuration changes but not the fragment itself.
     */
    private lateinit var viewModel: AvatarViewModel
    /**
     * These rows are created in initViews; the click handlers, bindUser and the nickname dialog
     * all read them, so initViews must run first.
     */
    private lateinit var nicknameItem: InfoViewHolder
    private lateinit var genderItem: InfoViewHolder

    override fun getLayoutRes(): Int {
        return R.layout.fragment_account_detail
    }

    override fun initViews() {
        viewModel = ViewModelProviders.of(this).get(AvatarViewModel::class.java)

        requireView().findViewById<ImageView>(R.id.back).setOnClickListener {
            activity?.onBackPressed()
        }

        // Clears whatever the layout placed in the container, so it holds exactly the divider and
        // the two rows added below.
        requireView().findViewById<LinearLayout>(R.id.itemContainer).removeAllViews()

        nicknameItem = SettingViewHolder.createInfoHolder(requireView().findViewById(R.id.itemContainer)).apply {
            titleView.setText(R.string.account_detail_nickname)
        }

        genderItem = SettingViewHolder.createInfoHolder(requireView().findViewById(R.id.itemContainer)).apply {
            titleView.setText(R.string.account_detail_gender)
        }

        // Rows are attached in a fixed order: divider first, then nickname, then gender.
        requireView().findViewById<LinearLayout>(R.id.itemContainer).apply {
            addView(SettingViewHolder.createDivider(requireView().findViewById(R.id.itemContainer)))
            addView(nicknameItem.rootView)
            addView(genderItem.rootView)
        }

        requireView().findViewById<View>(R.id.avatarContainer).setOnClickListener {
            showAvatarSourceDialog(it.context)
        }

        nicknameItem.rootView.setOnClickListener {
            showEditNicknameDialog(it.context)
        }

        genderItem.rootView.setOnClickListener {
            showGenderDialog(it.context)
        }

        observeViewModel()
    }

    override fun onResume() {
        super.onResume()
        context?.let {
            // onPageStart here and onPageEnd in onPause use the same page name, so each visible
            // period is reported as one start/end pair.
            AnalyticsManager.getOrCreate(it).onPageStart("个人信息页")
        }
    }

    override fun onPause() {
        super.onPause()
        context?.let {
            AnalyticsManager.getOrCreate(it).onPageEnd("个人信息页")
        }
    }

    private fun observeViewModel() {
        // Observers are bound to viewLifecycleOwner, so requireView inside the callbacks runs only
        // while the view exists.
        viewModel.userState.observe(viewLifecycleOwner, Observer {
            bindUser(it)
        })

        viewModel.avatarUpload.observe(viewLifecycleOwner, Observer {
            // The loading view is visible only while the status is Loading; Success or any other
            // status hides it.
            requireView().findViewById<LoadingView>(R.id.loadingView).setVisible(it.status == ApiResponse.ResponseStatus.Loading)

            if (it.status == ApiResponse.ResponseStatus.Success) {
                showToast(this, R.string.info_upload_success, Toast.LENGTH_SHORT)
            }

            // Errors are only logged; apart from the loading view hiding, the user gets no
            // message.
            it.error?.let {
                AppLogger.error(this, it.message)
            }
        })
    }

    private fun bindUser(user: User?) {
        // A null user leaves the rows and the avatar unchanged.
        user?.let {
            nicknameItem.infoView.text = user.nickname
            genderItem.infoView.setText(user.gender.labelRes)
            ImageLoader.with(this).load(user.avatar).circleCrop().into(requireView().findViewById<ImageView>(R.id.avatar))
        }
    }

    private fun showAvatarSourceDialog(context: Context) {
        AlertDialog.Builder(context)
            .setItems(arrayOf(getString(R.string.action_from_album), getString(R.string.action_from_camera)), DialogInterface.OnClickListener { dialog, which ->
                when(which) {
                    // The item index follows the array order: 0 is the album and 1 is the camera.
                    0 -> {
                        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                            addCategory(Intent.CATEGORY_OPENABLE)
                            type = "image/*"
                        }
                        startForResult(intent, RequestCode.REQUEST_SELECT.getCode(), null) { data ->
                            data?.also { intent ->
                                intent.data?.also { uri ->
                                    context.contentResolver.takePersistableUriPermission(uri, intent.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
                                    startCrop(context, uri)
                                }
                            }
                        }
                    }

                    1 -> {
                        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        // resolveActivity returns null when no app handles image capture; the
                        // elvis branch then shows the no-camera toast.
                        intent.resolveActivity(context.packageManager)?.also {
                            try {
                                val tempFile = createImageFile(context)
                                // The authority comes from a string resource and must match the
                                // FileProvider declared for the app, or getUriForFile throws and
                                // the catch below logs it.
                                val photoURI: Uri = FileProvider.getUriForFile(context,
                                    getString(R.string.file_provider_authorities),
                                    tempFile)
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)

                                startForResult(intent, RequestCode.REQUEST_SELECT.getCode(), null) {
                                    // The result data is ignored because, with EXTRA_OUTPUT set,
                                    // the photo is written to tempFile and cropped from photoURI.
                                    startCrop(context, photoURI)
                                }
                            } catch (e: Exception) {
                                AppLogger.error("AccountDetailFragment", e.message ?: "", e)
                            }
                        } ?: showToast(this, R.string.error_no_camera_target, Toast.LENGTH_SHORT)
                    }
                }

                // The list dialog is dismissed after either branch, including when no camera was
                // found.
                dialog.dismiss()
            })
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    private fun showEditNicknameDialog(context: Context) {
        @SuppressLint("InflateParams")
        val editNicknameView = layoutInflater.inflate(R.layout.dialog_edit_nickname, null)

        editNicknameView.findViewById<EditText>(R.id.editNickname).setText(nicknameItem.infoView.text)
        // Places the cursor after the existing nickname.
        editNicknameView.findViewById<EditText>(R.id.editNickname).setSelection(nicknameItem.infoView.text.length)

        val listener = DialogInterface.OnClickListener { dialog, which ->
            viewModel.userState.value?.takeIf {
                which == DialogInterface.BUTTON_POSITIVE
            }?.also {
                val nickname = editNicknameView.findViewById<EditText>(R.id.editNickname).text.toString().trim()

                // The width limit is checked before the blank check. A nickname whose textWidth is
                // 21 gets the too-long toast, and one at 20 passes on to the blank check.
                if (nickname.textWidth() > 20) {
                    showToast(this, R.string.error_nickname_too_long, Toast.LENGTH_SHORT)
                    return@OnClickListener
                }

                if (nickname.isBlank()) {
                    showToast(this, R.string.error_nickname_empty, Toast.LENGTH_SHORT)
                    return@OnClickListener
                }

                // The nickname is stored trimmed, and the dialog closes only when updateUser calls
                // back.
                viewModel.updateUser(it.copy(nickname = nickname)) {
                    dialog.dismiss()
                }
            }
        }

        val editDialog = AlertDialog.Builder(context)
            .setTitle(R.string.account_detail_edit_nickname)
            .setView(editNicknameView)
            .setPositiveButton(R.string.action_confirm, null)
            .setNegativeButton(R.string.action_cancel, null)
            .create()

        // Blocks outside taps from closing the dialog and discarding the typed text.
        editDialog.setCanceledOnTouchOutside(false)
        // Handle the positive button directly so the dialog stays open until the update succeeds
        editDialog.setOnShowListener { dialog ->
            editDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // The dialog is passed through so the listener can dismiss it from the updateUser
                // callback. Validation failures return early and leave the dialog open with the
                // typed text.
                listener.onClick(dialog, AlertDialog.BUTTON_POSITIVE)
            }
        }

        editDialog.show()
    }

    private fun showGenderDialog(context: Context) {
        val listener = DialogInterface.OnClickListener { dialog, which ->
            viewModel.userState.value?.also {
                // Indices 0 to 2 follow gender_list. The cancel button reuses this listener with
                // BUTTON_NEGATIVE, which matches no branch, so it only dismisses.
                when(which) {
                    0 -> viewModel.updateUser(it.copy(gender = User.Gender.Male))
                    1 -> viewModel.updateUser(it.copy(gender = User.Gender.Female))
                    2 -> viewModel.updateUser(it.copy(gender = User.Gender.Unknown))
                }
            }
            dialog.dismiss()
        }

        AlertDialog.Builder(context)
            .setItems(R.array.gender_list, listener)
            .setNegativeButton(R.string.action_cancel, listener)
            .show()
    }

    @SuppressLint("SimpleDateFormat")
    private fun createImageFile(context: Context): File {
        // The time has one-second resolution; createTempFile adds its own unique part between
        // prefix and suffix, so two files created in the same second still differ.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        // getExternalFilesDir can return null when external storage is unavailable; createTempFile
        // then falls back to the system temporary directory.
        val storageDir: File? = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image: File = File.createTempFile(
            "avatar_${timeStamp}",
            ".jpg",
            storageDir
        )

        return image
    }

    private fun startCrop(context: Context, uri: Uri) {
        AppLogger.debug(this, "selected uri $uri")

        try {
            // Each crop writes to a new file and passes it to UCrop as a file URI.
            val destUri = Uri.fromFile(createImageFile(context))

            // The crop is locked to a 1:1 ratio, and the output is at most 512 pixels on each
            // side.
            val intent = UCrop.of(uri, destUri)
                .withAspectRatio(1f, 1f)
                .withMaxResultSize(512, 512)
                .getIntent(context)

            startForResult(intent, RequestCode.REQUEST_CROP.getCode(), null) {
                // If the result intent is null or UCrop reports no output URI, nothing is shown or
                // uploaded.
                it?.let { data -> UCrop.getOutput(data) }?.also { resultUri ->
                    showAndUploadAvatar(resultUri)
                }
            }
        } catch (e: Exception) {
            // Cropping failures are ignored
        }
    }

    private fun showAndUploadAvatar(uri: Uri) {
        // The cropped image is shown at once, before the upload finishes; bindUser replaces it
        // whenever userState publishes a user.
        ImageLoader.with(this).load(uri).circleCrop().into(requireView().findViewById<ImageView>(R.id.avatar))

        // The upload's progress and outcome come back through the avatarUpload observer.
        viewModel.uploadAvatar(uri)
    }
}
