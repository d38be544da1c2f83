/*
 * Shows an error message in a rounded bottom sheet with a single OK button that closes it.
 * newInstance puts the message into the fragment arguments, so it survives the fragment being
 * recreated. onViewCreated then reads it back into the text view. The view binding is held only
 * between onCreateView and onDestroyView.
 */
package com.cyrobex.qcproduction.bottomsheet

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.cyrobex.qcproduction.R
import com.cyrobex.qcproduction.databinding.BottomSheetErrorBinding

class ErrorBottomSheet : BottomSheetDialogFragment() {

    private var _binding: BottomSheetErrorBinding? = null
    /**
     * Non-null accessor for _binding; using it outside the view lifecycle throws.
     */
    private val binding get() = _binding!!
    private var errorMessage: String? = null

    companion object {
        private const val ARG_ERROR_MESSAGE = "error_message"

        /**
         * Create the sheet through this rather than the constructor, since the message is read
         * only from the arguments.
         */
        fun newInstance(errorMessage: String): ErrorBottomSheet {
            val fragment = ErrorBottomSheet()
            val args = Bundle()
            args.putString(ARG_ERROR_MESSAGE, errorMessage)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
       return BottomSheetDialog(requireContext(),R.style.RoundedBottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = BottomSheetErrorBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Retrieve the error message
        arguments?.let {
            errorMessage = it.getString(ARG_ERROR_MESSAGE)
        }
        binding.textViewErrorDescription.text = errorMessage
        binding.buttonOk.setOnClickListener {
            dismiss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding lets the views be collected while the fragment itself may outlive
        // them.
        _binding = null
    }
}
