/*
 * Shows a given message in a rounded bottom sheet built from the internet-connection layout, with
 * an OK button that dismisses it. newInstance stores the message in the fragment arguments so it
 * outlives recreation. onViewCreated copies it into the description view. The binding is valid
 * only between onCreateView and onDestroyView.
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
import com.cyrobex.qcproduction.databinding.BottomSheetInternetConnectionBinding

class InternetBottomSheet : BottomSheetDialogFragment() {

    private var _binding:BottomSheetInternetConnectionBinding? = null
    private val binding get() = _binding!!
    private var errorMessage:String? = null

    companion object {
        private const val ARG_ERROR_MESSAGE = "error_message"

        /**
         * This is the only place that sets the message; a sheet built with the plain constructor
         * keeps the layout's own text.
         */
        fun newInstance(errorMessage: String): InternetBottomSheet {
            val fragment = InternetBottomSheet()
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
        _binding = BottomSheetInternetConnectionBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let {
            errorMessage = it.getString(ARG_ERROR_MESSAGE)
        }
        with(binding) {
            // Unlike ErrorBottomSheet, a null message leaves the description's layout text in
            // place instead of clearing it.
            errorMessage?.let { textViewErrorDescription.text = it }
            buttonOk.setOnClickListener {
                dismiss()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
