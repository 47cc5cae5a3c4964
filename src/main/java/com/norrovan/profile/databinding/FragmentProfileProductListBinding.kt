/*
 * Resolves the product-list screen's views once from the root given to bind. The add card's icon
 * and label come through the nested IlAddProductBinding, which searches only inside the ilAddImage
 * view. Every field has a non-null type, so each id must exist under its root or construction
 * fails.
 */
package com.norrovan.profile.databinding

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.google.android.material.button.MaterialButton
import com.shoptalk.eu.mobile.R

/** The views of fragment_profile_product_list. */
class FragmentProfileProductListBinding private constructor(private val root: View) : ViewBinding {
    val cvAddProduct: View = root.findViewById(R.id.cvAddProduct)
    /**
     * The nested binding is built eagerly here, so ilAddImage must contain both ivAddProduct and
     * mtvAddProduct.
     */
    val ilAddImage = IlAddProductBinding(root.findViewById(R.id.ilAddImage))
    val tvDescription: TextView = root.findViewById(R.id.tvDescription)
    val rvProducts: RecyclerView = root.findViewById(R.id.rvProducts)
    /**
     * The view must be a MaterialButton or a subclass, or the cast fails at construction.
     */
    val btAddProduct: MaterialButton = root.findViewById(R.id.btAddProduct)
    val tvAddProductDesc: TextView = root.findViewById(R.id.tvAddProductDesc)
    val llStateContainer: ViewGroup = root.findViewById(R.id.llStateContainer)
    val clProductList: View = root.findViewById(R.id.clProductList)
    val pProductList: View = root.findViewById(R.id.pProductList)
    val btnSave: Button = root.findViewById(R.id.btnSave)

    override fun getRoot(): View = root

    /** The add card's icon and label (il_add_product). */
    class IlAddProductBinding(private val root: View) : ViewBinding {
        val ivAddProduct: ImageView = root.findViewById(R.id.ivAddProduct)
        val mtvAddProduct: TextView = root.findViewById(R.id.mtvAddProduct)

        override fun getRoot(): View = root
    }

    companion object {
        @JvmStatic
        fun bind(view: View) = FragmentProfileProductListBinding(view)
    }
}
