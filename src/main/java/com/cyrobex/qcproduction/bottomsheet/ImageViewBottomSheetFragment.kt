/*
 * Shows a title, a subtitle and an image from a URI string in a rounded bottom sheet with an OK
 * button that dismisses it. The caller passes the three values through setData, which stores them
 * in the arguments bundle. onViewCreated then reads them through the getters and fills the views.
 * The binding exists only while the view does.
 */
package com.cyrobex.qcproduction.bottomsheet

import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.cyrobex.qcproduction.R
import com.cyrobex.qcproduction.databinding.FragmentImageViewBottomSheetBinding

class ImageViewBottomSheetFragment : BottomSheetDialogFragment() {

    private var _binding : FragmentImageViewBottomSheetBinding ? = null
    private val binding get() = _binding!!
    /**
     * These are read from the arguments that setData writes, which the fragment manager restores
     * when the system rebuilds the fragment. Reading one before setData throws.
     */
    private val title get() = requireArguments().getString("title")
    private val subtitle get() = requireArguments().getString("subtitle")
    private val imageUri get() = requireArguments().getString("imageUri")

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext(),R.style.RoundedBottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentImageViewBottomSheetBinding.inflate(inflater,container,false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.textViewErrorTitle.text = this.title
        binding.textViewErrorDescription.text = this.subtitle
        binding.imageViewError.setImageURI(Uri.parse(this.imageUri))
        binding.buttonOk.setOnClickListener {
            dismiss()
        }
    }

    /**
     * Replaces the whole arguments bundle, so call it once with all three values before the sheet
     * is shown; Fragment.setArguments throws once the fragment is attached and its state has been
     * saved.
     */
    fun setData(imageUri: String, title : String, subtitle: String){
        arguments = Bundle().apply {
            putString("imageUri", imageUri)
            putString("title", title)
            putString("subtitle", subtitle)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed views are not kept alive by the fragment.
        _binding = null
    }
}
