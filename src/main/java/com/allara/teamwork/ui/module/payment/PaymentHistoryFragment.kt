/*
 * Shows a paged list of payment records fetched from a server and filtered by tags passed in
 * through the fragment arguments. onCreate builds the adapter over paymentItems, onStart starts
 * the first load, and scrolling to the bottom starts each later one. Each load posts a request on
 * an io thread using the current offset and page size, then merges the results on the main thread.
 * That merge keeps a tag header at index 0 and a loading placeholder at the end. resetList bumps
 * listGeneration so that results from a load started before the reset are discarded.
 */
package com.allara.teamwork.ui.module.payment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SimpleItemAnimator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.allara.teamwork.R
import com.allara.teamwork.ui.BaseFragment
import unnamed.AccountInfo
import unnamed.ApiClient
import unnamed.ApiJsonParser2
import unnamed.ApiUrls
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import unnamed.DateFilter
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import unnamed.OnItemEventListener
import unnamed.OnPaymentTagClickListener
import unnamed.PaymentBaseItem
import unnamed.PaymentItem
import unnamed.PaymentListAdapter
import unnamed.PaymentLoadingItem
import unnamed.PaymentTag
import unnamed.PaymentTagItem
import io.reactivex.schedulers.Schedulers
import unnamed.SessionPreferences
import unnamed.ViewUtils

class PaymentHistoryFragment : BaseFragment() {

    companion object {
        /**
         * Bundle key under which newInstance stores the tag list and onCreate reads it back.
         */
        val extraPaymentTags = "EXTRA_PAYMENT_TAGS"

        fun newInstance(paymentTags: ArrayList<PaymentTag>) : PaymentHistoryFragment {
            val fragment = PaymentHistoryFragment()
            val arguments = Bundle()

            arguments.putParcelableArrayList(extraPaymentTags, paymentTags)

            fragment.arguments = arguments

            return fragment
        }
    }

    /**
     * Assigned in onCreate only when a session exists; both the adapter and every load request
     * read it.
     */
    private lateinit var sessionInfo: AccountInfo
    private lateinit var paymentRecyclerView: RecyclerView
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var paymentListAdapter: PaymentListAdapter
    private lateinit var hintView: View
    private lateinit var loadingView: View
    /**
     * Active filter tags; the position reported with a tag-click event is used directly as an
     * index into this list.
     */
    private var paymentTags: ArrayList<PaymentTag> = ArrayList()

    /**
     * While true, refreshHintView shows the loading view instead of the list or the hint, and
     * onStart starts a load; it is cleared once that load has been started.
     */
    private var isFirstStart = true

    private val requestPaymentDetails = 0
    private var callback : OnPaymentTagClickListener? = null

    /**
     * A RESULT_OK from the details screen empties the list and re-arms isFirstStart, so the reload
     * happens in the next onStart that sees the flag.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if(requestCode == requestPaymentDetails && resultCode == Activity.RESULT_OK) {
            isFirstStart = true
            resetList()
        }
    }

    //region Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // The session can be null; in that case neither sessionInfo nor the adapter is
        // initialised.
        val sessionInfo = SessionPreferences.getCurrentSessionInfo(requireContext().applicationContext)

        if(sessionInfo != null) {
            this.sessionInfo = sessionInfo

            arguments?.let {
                paymentTags = it.getParcelableArrayList(extraPaymentTags)
            }

            // The adapter starts with the same list object as paymentItems; resetList and the load
            // consumer reassign adapter.data whenever the list changes.
            paymentListAdapter = PaymentListAdapter(requireContext(), paymentItems, sessionInfo)

            paymentListAdapter.setOnItemEventListener(object : OnItemEventListener {
                override fun onItemEvent(v: View, position: Int, event: String) {
                    if (event == PaymentListAdapter.PaymentViewHolder.EVENT_ITEM_CLICK) {
                        val item = paymentListAdapter.getItem(position)

                        if (item is PaymentItem) {
                            // Opening the details screen with startActivityForResult is what lets
                            // onActivityResult trigger a reload.
                            val intent = Intent(activity, PaymentPendingActivity::class.java)
                                    .putExtra(PaymentPendingActivity.EXTRA_PAYMENT, item.payment)

                            startActivityForResult(intent, requestPaymentDetails)
                        }
                    } else if(event == PaymentListAdapter.PaymentTagViewHolder.EVENT_TAG_CLICK) {
                        // The activity is notified before removal because removeAt shifts the
                        // later indexes; resetList clears isLoading so the new load is not blocked
                        // by one still in flight, and the new generation makes that older load
                        // drop its result.
                        callback?.onTagRemoved(paymentTags[position])

                        paymentTags.removeAt(position)
                        isFirstStart = true
                        resetList()
                        loadPreTransactionList()
                        refreshHintView()
                        isFirstStart = false
                    }
                }
            })
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater?.inflate(R.layout.fragment_payment_history, container, false)

        if (view != null) {
            // setupUI attaches paymentListAdapter, so onCreate must already have created it.
            setupUI(view)
            setupHintView(view)
        }

        return view
    }

    override fun onStart() {
        super.onStart()

        // Loading only on the first start keeps a return to this fragment from fetching the same
        // pages again.
        if(isFirstStart) {
            loadPreTransactionList()
            refreshHintView()
            isFirstStart = false
        }
    }

    override fun onAttach(context: Context?) {
        try {
            // The host activity must implement OnPaymentTagClickListener; otherwise attaching
            // fails with a descriptive ClassCastException.
            callback = (activity as OnPaymentTagClickListener)
        } catch (e : ClassCastException) {
            throw ClassCastException(context.toString() + " must implement OnPaymentTagClickListener")
        }

        super.onAttach(context)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Disposing cancels pending load subscriptions, so no results are delivered after
        // destruction.
        rxDisposables.dispose()
    }
    //endregion

    private fun setupUI(view: View) {
        paymentRecyclerView = view.findViewById(R.id.paymentRecyclerView)

        linearLayoutManager = LinearLayoutManager(context)
        paymentRecyclerView.layoutManager = linearLayoutManager
        paymentRecyclerView.adapter = paymentListAdapter

        val itemAnimator = paymentRecyclerView.itemAnimator
        // With change animations off, notifyItemChanged on the tag header redraws that row in
        // place.
        if(itemAnimator is SimpleItemAnimator) {
            itemAnimator.supportsChangeAnimations = false
        }

        paymentRecyclerView.itemAnimator = itemAnimator

        val divider = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        paymentRecyclerView.addItemDecoration(divider)

        paymentRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // A new page is requested only when the last row is fully visible, the previous
                // page was full, and no load is running.
                if(isRecyclerViewScrolledToBottom() && isMoreItemsToLoad && !isLoading) {
                    loadPreTransactionList()
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }
        })
    }

    private fun isRecyclerViewScrolledToBottom() : Boolean {
        // For example, with 22 rows (tag header, 20 payments and the loading item) this is true
        // once position 21 is completely visible.
        return linearLayoutManager.findLastCompletelyVisibleItemPosition() == paymentListAdapter.itemCount - 1
    }

    private fun setupHintView(view: View) {
        hintView = view.findViewById(R.id.hintView)

        val hintViewImageView = view.findViewById<ImageView>(R.id.hintViewImageView)
        val hintViewTextView = view.findViewById<TextView>(R.id.hintViewTextView)

        hintViewImageView.setImageDrawable(ViewUtils.getTintedDrawable(context, R.drawable.hint_contacts, R.color.secondaryTextColor))
        hintViewTextView.setText(R.string.payment_vacant_list)

        loadingView = view.findViewById(R.id.loadingView)
    }

    /**
     * Exactly one of the loading view, the hint and the list is visible at a time.
     */
    private fun refreshHintView() {
        if(isFirstStart) {
            loadingView.visibility = View.VISIBLE
            hintView.visibility = View.GONE
            paymentRecyclerView.visibility = View.GONE
        } else if(!isMoreItemsToLoad && paymentItems.size == 0) {
            hintView.visibility = View.VISIBLE
            loadingView.visibility = View.GONE
            paymentRecyclerView.visibility = View.GONE
        } else {
            hintView.visibility = View.GONE
            loadingView.visibility = View.GONE
            paymentRecyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * Resetting the offset and flags lets the next load start from the first page at once.
     */
    private fun resetList() {
        paymentItems = ArrayList()
        listGeneration++
        offset = 0
        isLoading = false
        isMoreItemsToLoad = false
        paymentListAdapter.data = paymentItems
        paymentListAdapter.notifyDataSetChanged()
    }

    /**
     * Number of payments already received; it is advanced on the io thread after each successful
     * page.
     */
    private var offset = 0

    /**
     * Read on the io thread after the network call and written on the main thread by resetList.
     */
    @Volatile
    private var listGeneration = 0

    private var isLoading = false
    private var isMoreItemsToLoad = false

    private val rxDisposables = CompositeDisposable()
    private var paymentItems = ArrayList<PaymentBaseItem>()
    /**
     * Page size; a page of exactly this many payments is taken to mean more may exist.
     */
    private val loadingSize = 20


    private fun loadPreTransactionList() {
        // Only one load runs at a time; isLoading is cleared by the consumer, by the error
        // handler, or by resetList.
        if (isLoading) return

        isLoading = true
        // The generation is captured so both the background step and the consumer can tell whether
        // the list was reset meanwhile.
        val generation = listGeneration

        rxDisposables.add(Observable
                .create(object : ObservableOnSubscribe<ArrayList<PaymentItem>> {
                    override fun subscribe(emitter: ObservableEmitter<ArrayList<PaymentItem>>) {

                        val loadedItems = ArrayList<PaymentItem>()
                        val act = requireActivity()
                        // The default date range applies unless a tag is a DateFilter; the first
                        // such tag wins.
                        var startEndDate = DateFilter.defaultFilter(act)

                        for(paymentTag in paymentTags) {
                            if(paymentTag is DateFilter) {
                                startEndDate = paymentTag
                                break
                            }
                        }

                        // Offset and dates are read when the subscription runs on the io thread,
                        // not when the load was requested.
                        val ctws = arrayOf(Pair("appKey", sessionInfo.appKey),
                                Pair("clientType", "1"),
                                Pair("token", sessionInfo.accessTokenValue),
                                Pair("startDate",startEndDate.startDate.toString()),
                                Pair("endDate",startEndDate.endDate.toString()),
                                Pair("size", loadingSize.toString()),
                                Pair("offset", offset.toString()))

                        val params = hashMapOf(*ctws)

                        // Blocking POST, which is why this runs under
                        // subscribeOn(Schedulers.io()).
                        val response = ApiClient.post(ApiUrls.buildUrl("payment/api/app/preTransaction/list"), params)

                        // A stale load completes without emitting, so the consumer never runs;
                        // resetList has already cleared isLoading.
                        if (generation != listGeneration) {
                            emitter.onComplete()
                            return
                        }

                        if (response != null) {
                            if (response.isSuccess) {
                                try {
                                    val payments = ApiJsonParser2.parseModules(response.data)

                                    // For example, 20 payments with loadingSize 20 move offset
                                    // from 0 to 20 and keep paging, while 7 payments add 7 and
                                    // stop.
                                    if (payments != null && payments.size > 0) {

                                        for (payment in payments) {
                                            loadedItems.add(PaymentItem(payment))
                                        }

                                        offset += payments.size
                                        isMoreItemsToLoad = payments.size == loadingSize
                                    } else {
                                        isMoreItemsToLoad = false
                                    }
                                } catch (error: PaymentAPIError) {
                                    // On a parse error isMoreItemsToLoad keeps its previous value
                                    // and an empty list is still emitted.
                                    error.printStackTrace()
                                }
                            } else {
                                isMoreItemsToLoad = false
                            }
                        } else {
                            isMoreItemsToLoad = false
                        }

                        // For the current list, a list is always emitted, even when empty, so the
                        // consumer clears isLoading and refreshes the hint.
                        emitter.onNext(loadedItems)
                        emitter.onComplete()
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<ArrayList<PaymentItem>> {
                    override fun accept(loadedItems: ArrayList<PaymentItem>) {
                        // Checked again on the main thread, because a reset can happen between
                        // emission and delivery.
                        if (generation != listGeneration) return

                        isLoading = false

                        try {
                            //Remove PaymentLoadingItem if it exists.
                            if (paymentItems.size > 0 && paymentItems[paymentItems.size - 1] is PaymentLoadingItem) {
                                val position = paymentItems.size - 1
                                paymentItems.removeAt(position)
                                paymentListAdapter.notifyItemRemoved(position)
                            }

                            // The tag header is kept at index 0: it is removed when no tags
                            // remain, refreshed when some do, and inserted when tags exist but no
                            // header is present.
                            if(paymentItems.size > 0 && paymentItems[0] is PaymentTagItem) {
                                val paymentTagItem = paymentItems[0] as PaymentTagItem


                                if(paymentTags.size == 0){
                                    paymentItems.removeAt(0)
                                    paymentListAdapter.notifyItemRemoved(0)
                                }
                                else{
                                    paymentTagItem.tags = paymentTags
                                    paymentListAdapter.notifyItemChanged(0)

                                }
                            }
                            else if(paymentTags.size > 0){
                                paymentItems.add(0,PaymentTagItem(paymentTags))
                                paymentListAdapter.notifyItemInserted(0)
                            }

                            // Add new payments list.
                            if (loadedItems.size > 0) {
                                // For example, with a header and 20 payments (21 rows after the
                                // placeholder is removed), 20 more payments and another page
                                // pending insert 21 rows starting at position 21.
                                val oldLastItem = paymentItems.size
                                var newItemCount = loadedItems.size

                                paymentItems.addAll(loadedItems)

                                if (isMoreItemsToLoad) {
                                    paymentItems.add(PaymentLoadingItem())
                                    newItemCount++
                                }

                                paymentListAdapter.data = paymentItems
                                paymentListAdapter.notifyItemRangeInserted(oldLastItem, newItemCount)
                            }

                            refreshHintView()
                        } catch (error: Exception) {
                            // isLoading is already false here, so a failed merge does not block
                            // later loads.
                            error.printStackTrace()
                        }
                    }
                }, Consumer<Throwable> { error ->
                    if (generation == listGeneration) isLoading = false
                    // isLoading is cleared only for the current generation, so an error from a
                    // stale load cannot unblock a newer load that is still in flight.
                    error.printStackTrace()
                }))
    }
}
