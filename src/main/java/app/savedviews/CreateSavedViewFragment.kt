/*
 * Sets up the form screen for creating a saved view: it reads a required parcel from the
 * arguments, fills labels from the copy provider and hands the parcel to the view model with
 * start. User input flows one way: text watchers report trimmed lengths, the switch re-reports the
 * description length, and the save and cancel taps go through throttled click streams. View model
 * LiveData flows the other way: it fills the fields from the Ready state and shows or hides the
 * validation error labels. All observers and listeners are attached before start is called.
 */
package app.savedviews

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import app.screen.ScreenController
import app.copies.UiCopyKey
import app.savedviews.copies.SavedViewsCopyKey
import app.savedviews.databinding.FragmentCreateSavedViewPostBinding
import app.savedviews.presentation.CreateSavedViewParcel
import app.savedviews.presentation.CreateSavedViewViewModel
import app.savedviews.presentation.SavedViewForm
import app.ui.BaseFragment
import app.extensions.hide
import app.extensions.hideKeyboard
import app.extensions.show
import spannable.SpannableBuilder
import spannable.SpannableTextBuilder
import app.viewbinding.viewBinding
import com.jakewharton.rxbinding4.view.clicks
import com.shoptalk.eu.mobile.R
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.functions.Consumer
import java.util.concurrent.TimeUnit

/**
 * The layout is given to the base constructor, so the binding delegate below reads views that
 * already exist once onViewCreated runs.
 */
class CreateSavedViewFragment : BaseFragment(R.layout.fragment_create_saved_view_post) {
    private val viewModel: CreateSavedViewViewModel by activityViewModel(CreateSavedViewViewModel::class.java)
    private val binding: FragmentCreateSavedViewPostBinding by viewBinding(CreateSavedViewBinder)

    /**
     * The getter returns null on every read.
     */
    override val controller: ScreenController?
        get() = null

    @SuppressLint("SetTextI18n", "ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (arguments?.takeIf { it.containsKey("parcel") }?.run {
            getParcelable<CreateSavedViewParcel>("parcel")
        } ?: throw IllegalStateException(
            "Parcel ${CreateSavedViewParcel::class.java.name} not found in ${CreateSavedViewFragment::class.java.name}"
        )).let { parcel ->
            binding.tvCreateSavedViewPostTitle.setText(parcel.title)
            binding.tvSaveCreateSavedView.setText(parcel.saveLabel)

            // ENTER_DESCRIPTION is given 200, the same limit used by the description counter
            // further down.
            binding.tvCreateSavedViewPostClose.text = uiCopiesProvider.getCopy(UiCopyKey.CANCEL)
            binding.tvSharedSavedViewLabel.text = uiCopiesProvider.getCopy(SavedViewsCopyKey.SHARE_LIST_WITH_ORG_INFO)
            binding.etCreateSavedView.hint = uiCopiesProvider.getCopy(UiCopyKey.ENTER_NAME)

            binding.etCreateSavedViewDescription.hint =
                uiCopiesProvider.getCopy(UiCopyKey.ENTER_DESCRIPTION, 200)

            // Label text followed by a red asterisk marking the field as required
            val nameRequiredAsteriskSpan = SpannableBuilder()
            nameRequiredAsteriskSpan.content.append(uiCopiesProvider.getCopy(SavedViewsCopyKey.LIST_NAME))
            nameRequiredAsteriskSpan.content.append(" ")
            val nameAsteriskStyle = SpannableTextBuilder()
            nameAsteriskStyle.setForegroundColor(Color.RED)
            nameRequiredAsteriskSpan.appendStyled(nameAsteriskStyle, "*")

            binding.tvCreateSavedViewNameLabel.text = nameRequiredAsteriskSpan.build()

            // The cancel tap and the view model's closeEvent do the same two steps. The keyboard
            // is hidden before the back press so it does not stay open after the screen is gone.
            val closeClickObserver = Consumer<Unit> {
                binding.etCreateSavedView.hideKeyboard()
                activity?.onBackPressedDispatcher?.onBackPressed()
            }
            // throttleFirst lets the first tap through and drops later taps for 500 ms. For
            // example, taps at 0, 200 and 600 ms run the observer at 0 and 600. The subscription
            // is kept in disposables.
            disposables.add(binding.tvCreateSavedViewPostClose.clicks()
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(closeClickObserver))

            viewModel.closeEvent().observe(viewLifecycleOwner) {
                binding.etCreateSavedView.hideKeyboard()
                activity?.onBackPressedDispatcher?.onBackPressed()
            }

            // Only the Ready state changes the UI; any other state leaves the form as it is.
            // LiveData delivers once the view lifecycle has started, and by then the text watchers
            // below are attached. So the setText calls here also refresh the counters and report
            // lengths to the view model.
            viewModel.state().observe(viewLifecycleOwner) {
                if (it is SavedViewForm.State.Ready) {
                    binding.etCreateSavedView.setText(it.name.orEmpty())

                    // When sharing is allowed, the switch and its label are shown and follow
                    // isShared. Setting isChecked only triggers the checked-change listener if the
                    // value actually changes.
                    if (it.canShare) {
                        // A shared list needs a description
                        if (it.isShared) {
                            with(binding.tvCreateSavedViewDescriptionLabel) {
                                val descriptionRequiredAsteriskSpan = SpannableBuilder()
                                descriptionRequiredAsteriskSpan.content.append(
                                    uiCopiesProvider.getCopy(UiCopyKey.DESCRIPTION)
                                )
                                descriptionRequiredAsteriskSpan.content.append(" ")
                                val descriptionAsteriskStyle = SpannableTextBuilder()
                                descriptionAsteriskStyle.setForegroundColor(Color.RED)
                                descriptionRequiredAsteriskSpan.appendStyled(descriptionAsteriskStyle, "*")
                                text = descriptionRequiredAsteriskSpan.build()
                            }
                        }
                        binding.smSharedSavedView.isChecked = it.isShared
                        binding.smSharedSavedView.show()
                        binding.tvSharedSavedViewLabel.show()
                    } else {
                        // When sharing is not allowed, the switch is forced off and hidden, so
                        // save always sends isShared = false.
                        binding.smSharedSavedView.isChecked = false
                        binding.smSharedSavedView.hide()
                        binding.tvSharedSavedViewLabel.hide()
                    }
                    binding.etCreateSavedViewDescription.setText(it.description.orEmpty())
                }
            }

            // A null value hides the description error and a non-null value shows it. This label
            // is also written by descriptionRequiredError, so whichever emits last decides the
            // text.
            viewModel.descriptionError().observe(viewLifecycleOwner) { displayResult ->
                displayResult?.let { error ->
                    binding.tvSavedListDescValidationError.text = error
                    binding.tvSavedListDescValidationError.show()
                } ?: run {
                    binding.tvSavedListDescValidationError.hide()
                }
            }

            viewModel.nameError().observe(viewLifecycleOwner) { displayResult ->
                displayResult?.let { error ->
                    binding.tvSavedListNameValidationError.text = error
                    binding.tvSavedListNameValidationError.show()
                } ?: run {
                    binding.tvSavedListNameValidationError.hide()
                }
            }

            // The required observers only ever show the label. Hiding it comes from a null error
            // emission or from the field being cleared.
            viewModel.descriptionRequiredError().observe(viewLifecycleOwner) { showError ->
                if (showError) {
                    binding.tvSavedListDescValidationError.text =
                        uiCopiesProvider.getCopy(UiCopyKey.REQUIRED)
                    binding.tvSavedListDescValidationError.show()
                }
            }

            viewModel.nameRequiredError().observe(viewLifecycleOwner) { showError ->
                if (showError) {
                    binding.tvSavedListNameValidationError.text =
                        uiCopiesProvider.getCopy(UiCopyKey.REQUIRED)
                    binding.tvSavedListNameValidationError.show()
                }
            }

            // Both listener arguments are ignored. The current trimmed description length is
            // re-sent so the view model can check the description against the new sharing state.
            binding.smSharedSavedView.setOnCheckedChangeListener { _, _ ->
                viewModel.onDescriptionLengthChanged(binding.etCreateSavedViewDescription.text?.trim()?.length ?: 0)
            }

            binding.etCreateSavedView.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Clearing the name hides its error at once, without waiting for the view
                    // model.
                    if (s.isNullOrEmpty()) {
                        binding.tvSavedListNameValidationError.hide()
                    }
                    val length = s?.trim()?.length ?: 0
                    // The counter shows the trimmed length against 50. For example, "  ab " counts
                    // as 2.
                    binding.tvNameSavedViewCount.text = getString(
                        R.string.reason_count,
                        s?.trim()?.length,
                        50
                    )
                    val trimmedName = s?.trim()?.toString()
                    // Only a name with trimmed text is reported, so clearing the field or typing
                    // only spaces never sends a length to onNameLengthChanged.
                    if (!trimmedName.isNullOrEmpty() && s != null && !s.trim().isBlank()) {
                        viewModel.onNameLengthChanged(length)
                    }
                }
            })

            binding.etCreateSavedViewDescription.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                // Unlike the name, every change is reported here, including a length of 0 for an
                // empty or all-space description.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (s.isNullOrEmpty()) {
                        binding.tvSavedListDescValidationError.hide()
                    }
                    val length = s?.trim()?.length ?: 0
                    // The counter uses the same trimmed length, measured against 200.
                    binding.tvDescriptionViewCount.text = getString(
                        R.string.reason_count,
                        s?.trim()?.length,
                        200
                    )
                    viewModel.onDescriptionLengthChanged(length)
                }
            })

            // Both texts are trimmed before saving, and each is null if the field's text is null.
            // isShared is read from the switch, which stays false while it is hidden.
            val saveClickObserver = Consumer<Unit> {
                viewModel.save(
                    nameInput = binding.etCreateSavedView.text?.trim()?.toString(),
                    isShared = binding.smSharedSavedView.isChecked,
                    description = binding.etCreateSavedViewDescription.text?.trim()?.toString()
                )
            }
            // Save taps use the same 500 ms throttle as cancel, so a quick double tap calls save
            // only once.
            disposables.add(binding.tvSaveCreateSavedView.clicks()
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(saveClickObserver))

            arguments?.takeIf { it.containsKey("source") }?.let { bundle ->
                bundle.getString("source", null)
            }

            // start is called last, after every observer and listener is attached, so the first
            // state and error emissions reach a fully wired form.
            viewModel.start(parcel)
        }
    }

    companion object
}
