/*
 * Shows a paged history of payments for the current session, filtered by the tags passed in
 * through the fragment arguments. onCreate builds the adapter and its click handling, onStart
 * starts the first page load, and scrolling to the last fully visible row requests each later
 * page. loadPostTransactionList posts the filters, offset and page size from an IO thread, then
 * merges the result on the main thread into the paymentItems list it shares with the adapter. That
 * list holds a tag header at index 0 when tags exist, then payment rows, then a trailing loading
 * row while more pages may follow. The isLoading, isMoreItemsToLoad, offset and isFirstStart
 * fields gate the paging, and refreshHintView uses them to choose between the spinner, the empty
 * hint and the list.
 */
package com.allara.teamwork.ui.module.payment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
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
import unnamed.ActionInfo
import unnamed.ApiClient
import unnamed.ApiJsonParser2
import unnamed.ApiUrls
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import unnamed.DateFilter
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import unnamed.OnItemEventListener
import unnamed.OnPaymentTagClickListener
import unnamed.Payment
import unnamed.PaymentBaseItem
import unnamed.PaymentItem
import unnamed.PaymentListAdapter
import unnamed.PaymentLoadingItem
import unnamed.PaymentTag
import unnamed.PaymentTagItem
import io.reactivex.schedulers.Schedulers
import unnamed.AccountInfo as SessionInfo
import unnamed.SessionPreferences
import unnamed.ViewUtils
import io.reactivex.rxkotlin.addTo

class PaymentHistoryListFragment : BaseFragment() {

    /**
     * Set in onAttach from the host activity, which must implement the listener, and told about
     * each tag the user removes.
     */
    private var mCallback: OnPaymentTagClickListener? = null
    /**
     * Assigned in onCreate only when a session exists; without one, this field and
     * paymentListAdapter stay uninitialized.
     */
    private lateinit var sessionInfo: SessionInfo
    private lateinit var paymentRecyclerView: RecyclerView
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var paymentListAdapter: PaymentListAdapter
    private lateinit var hintView: View
    private lateinit var loadingView: View

    /**
     * Page size sent to the server; a page that returns exactly this many items is taken to mean
     * more may follow.
     */
    private val LOADING_SIZE: Int = 20
    /**
     * Count of payments loaded so far, sent as the paging offset; for example two full pages leave
     * it at 40.
     */
    private var offset: Int = 0
    /**
     * Set before each request and cleared in both the success and error callbacks, so at most one
     * request runs at a time.
     */
    private var isLoading = false
    private var isMoreItemsToLoad = false

    /**
     * Holds the request subscriptions; cleared when a tag is removed so a page for the old filter
     * is not appended to the new list.
     */
    private val rxDisposables = CompositeDisposable()
    /**
     * Shared with the adapter and changed in place by the load callback; resetList swaps in a new
     * instance and hands it to the adapter.
     */
    private var paymentItems = ArrayList<PaymentBaseItem>()
    private var paymentTags = ArrayList<PaymentTag>()

    /**
     * While true, refreshHintView shows only the loading view.
     */
    private var isFirstStart = true

    companion object {
        val EXTRA_PAYMENT_TAGS = "EXTRA_PAYMENT_TAGS"
        /**
         * The tags travel in the arguments bundle, so onCreate reads them back even when the
         * fragment is recreated.
         */
        fun newInstance(paymentTags: ArrayList<PaymentTag>): PaymentHistoryListFragment {
            val fragment = PaymentHistoryListFragment()
            val args = Bundle()
            args.putParcelableArrayList(EXTRA_PAYMENT_TAGS, paymentTags)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        val sessionInfo = SessionPreferences.getCurrentSessionInfo(requireContext().applicationContext)
        if (sessionInfo != null) {
            this.sessionInfo = sessionInfo
            if (arguments != null) {
                paymentTags = arguments!!.getParcelableArrayList<PaymentTag>(EXTRA_PAYMENT_TAGS)
            }
            paymentListAdapter = PaymentListAdapter(requireContext(), paymentItems, this.sessionInfo)
            paymentListAdapter.setOnItemEventListener(object : OnItemEventListener {
                override fun onItemEvent(view: View, position: Int, eventName: String) {
                    // Payment rows open the detail activity; the payment is attached only when it
                    // is an ActionInfo, otherwise the activity starts without it.
                    if(eventName == PaymentListAdapter.PaymentViewHolder.EVENT_ITEM_CLICK) {
                        val item = paymentListAdapter.getItem(position)
                        if(item is PaymentItem) {
                            val intent = Intent(activity, PaymentHistoryActivity::class.java)
                            if (item.payment is ActionInfo) {
                                intent.putExtra(PaymentHistoryActivity.extraKey, item.payment as Parcelable)
                            }
                            startActivity(intent)
                        }
                    } else if(eventName == PaymentListAdapter.PaymentTagViewHolder.EVENT_TAG_CLICK) {
                        // A removed filter tag reloads the list from the start
                        mCallback?.onTagRemoved(paymentTags[position])
                        // The event position is used as an index into paymentTags, so the tag view
                        // holder has to report the tag's index and not the row index.
                        paymentTags.removeAt(position)
                        isFirstStart = true
                        // clear rather than dispose keeps the container usable for the reload that
                        // follows.
                        rxDisposables.clear()
                        // Must run before the load: it sets offset back to 0 and isLoading to
                        // false, otherwise the guard in loadPostTransactionList would skip the new
                        // request.
                        resetList()
                        loadPostTransactionList()
                        refreshHintView()
                        isFirstStart = false
                    }
                }
            })
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater?.inflate(R.layout.fragment_payment_history_list, container, false)
        if (view != null) {
            setupUI(view)
            setupHintView(view)
        }
        return view
    }

    override fun onStart() {
        super.onStart()
        // The list loads only once per instance; returning to a started fragment does not reload
        // it.
        if (isFirstStart) {
            loadPostTransactionList()
            refreshHintView()
            isFirstStart = false
        }
    }

    override fun onAttach(context: Context?) {
        // Fails fast with a ClassCastException when the host activity does not implement the
        // listener.
        mCallback = try {
            activity as OnPaymentTagClickListener
        } catch (e: ClassCastException) {
            throw ClassCastException(context.toString() + " must implement OnPaymentTagClickListener")
        }
        super.onAttach(context)
    }

    override fun onDestroy() {
        super.onDestroy()
        // dispose instead of clear because the fragment is finished; anything added afterwards
        // would be disposed immediately.
        rxDisposables.dispose()
    }

    private fun setupUI(view: View) {
        paymentRecyclerView = view.findViewById(R.id.paymentRecyclerView)
        linearLayoutManager = LinearLayoutManager(context)
        paymentRecyclerView.layoutManager = linearLayoutManager
        paymentRecyclerView.adapter = paymentListAdapter
        val itemAnimator = paymentRecyclerView.itemAnimator
        // Turning off change animations makes notifyItemChanged on the tag header redraw in place
        // without a crossfade.
        if (itemAnimator is SimpleItemAnimator)
            itemAnimator.supportsChangeAnimations = false
        paymentRecyclerView.itemAnimator = itemAnimator
        paymentRecyclerView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

        paymentRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // A new page is requested only when the last row is fully visible, the previous
                // page was full and no request is running.
                if (isRecyclerViewScrolledToBottom()) {
                    if (isMoreItemsToLoad) {
                        if (!isLoading)
                            loadPostTransactionList()
                    }
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }
        })
    }

    /**
     * On an empty adapter both sides are -1, since no row is visible and itemCount - 1 is -1, so
     * an empty list counts as scrolled to the bottom.
     */
    private fun isRecyclerViewScrolledToBottom(): Boolean {
        val lastVisiblePosition = linearLayoutManager.findLastCompletelyVisibleItemPosition()
        return lastVisiblePosition == paymentListAdapter.itemCount - 1
    }

    private fun setupHintView(view: View) {
        hintView = view.findViewById(R.id.hintView)
        val hintIcon = view.findViewById<ImageView>(R.id.hintIcon)
        val hintText = view.findViewById<TextView>(R.id.hintText)
        hintIcon.setImageDrawable(ViewUtils.getTintedDrawable(context, R.drawable.ic_payment_history_empty, R.color.payment_hint_tint))
        hintText.setText(R.string.payment_history_empty)
        loadingView = view.findViewById(R.id.loadingView)
    }

    private fun refreshHintView() {
        if(isFirstStart) {
            loadingView.visibility = View.VISIBLE
            hintView.visibility = View.GONE
            paymentRecyclerView.visibility = View.GONE
        } else {
            // Because paymentItems can contain the tag header, filters that match nothing show the
            // header in the list rather than the empty hint.
            if (!isMoreItemsToLoad && paymentItems.size == 0) {
                hintView.visibility = View.VISIBLE
                loadingView.visibility = View.GONE
                paymentRecyclerView.visibility = View.GONE
            } else {
                hintView.visibility = View.GONE
                loadingView.visibility = View.GONE
                paymentRecyclerView.visibility = View.VISIBLE
            }
        }
    }

    private fun resetList() {
        paymentItems = ArrayList()
        offset = 0
        isLoading = false
        isMoreItemsToLoad = false
        // The adapter must point at the new instance, or later mutations would not reach it.
        paymentListAdapter.data = paymentItems
        paymentListAdapter.notifyDataSetChanged()
    }

    private fun loadPostTransactionList() {
        if (!isLoading) {
            isLoading = true
            Observable.create(ObservableOnSubscribe<ArrayList<PaymentItem>> { subscriber ->
                val loadedItems = ArrayList<PaymentItem>()
                // The first date filter among the tags wins, otherwise the default range is used
                var startDate: DateFilter = DateFilter.defaultFilter(requireActivity())
                for (paymentTag in paymentTags) {
                    if (paymentTag is DateFilter) {
                        startDate = paymentTag
                        break
                    }
                }

                // Request parameters combine the session credentials, the chosen date range and
                // the paging values.
                val data = HashMap<String, String>()
                data.put("appKey", sessionInfo.appKey)
                data.put("clientType", "1")
                data.put("token", sessionInfo.accessTokenValue)

                data.put("startDate", startDate.startDate.toString())
                data.put("endDate", startDate.endDate.toString())
                data.put("size", LOADING_SIZE.toString())
                data.put("offset", offset.toString())
                val url = ApiUrls.buildUrl("payment/api/app/transaction/history/list")
                val response = ApiClient.post(url, data)
                // A failed or unsuccessful response still emits an empty list, so the observer
                // clears isLoading; offset and isMoreItemsToLoad keep their previous values.
                if (response != null && response.isSuccess && !subscriber.isDisposed) {
                    try {
                        val actionList = ApiJsonParser2.parseActionList(response.data)
                        if (actionList.size > 0) {
                            for (item in actionList) {
                                val payment: Payment = item
                                val paymentItem = PaymentItem(payment)
                                loadedItems.add(paymentItem)
                            }
                            // Written on the IO thread and read later on the main thread in the
                            // observer and scroll listener.
                            offset += actionList.size
                            // For example a page of 20 keeps paging on, while a page of 13 marks
                            // the end.
                            isMoreItemsToLoad = actionList.size == LOADING_SIZE
                        } else {
                            isMoreItemsToLoad = false
                        }
                    } catch (e: PaymentAPIError) {
                        e.printStackTrace()
                    }

                }
                // Emits even when nothing was loaded, so the observer always runs and resets the
                // loading state.
                subscriber.onNext(loadedItems)
                subscriber.onComplete()
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer<ArrayList<PaymentItem>> { paymentItems ->
                        this.isLoading = false
                        // Order matters: drop the trailing loading row, then sync the header at
                        // index 0, then append, so insertFrom lands after both.
                        try {
                            if (this.paymentItems.size > 0) {
                                // Only the last row can be the loading row, because each append
                                // places it at the end.
                                if (this.paymentItems[this.paymentItems.size - 1] is PaymentLoadingItem) {
                                    val removedItemIndex = this.paymentItems.size - 1
                                    this.paymentItems.removeAt(removedItemIndex)
                                    paymentListAdapter.notifyItemRemoved(removedItemIndex)
                                }
                            }
                            if (this.paymentItems.size > 0) {
                                if (this.paymentItems[0] is PaymentTagItem) {
                                    val paymentTagItem = this.paymentItems[0] as PaymentTagItem
                                    // The header shares the paymentTags list; it is removed when
                                    // the last tag is gone and otherwise just redrawn.
                                    if (this.paymentTags.size == 0) {
                                        this.paymentItems.removeAt(0)
                                        paymentListAdapter.notifyItemRemoved(0)
                                    } else {
                                        paymentTagItem.tags = this.paymentTags
                                        paymentListAdapter.notifyItemChanged(0)
                                    }
                                } else {
                                    if (this.paymentTags.size > 0) {
                                        this.paymentItems.add(0, PaymentTagItem(this.paymentTags))
                                        paymentListAdapter.notifyItemInserted(0)
                                    }
                                }
                            } else {
                                if (this.paymentTags.size > 0) {
                                    this.paymentItems.add(0, PaymentTagItem(this.paymentTags))
                                    paymentListAdapter.notifyItemInserted(0)
                                }
                            }
                            // For example, header plus 20 payments plus loading row is 22 rows;
                            // removing the loading row leaves 21, and a full page of 20 is
                            // inserted from 21 with count 21, counting the new loading row.
                            if (paymentItems.size > 0) {
                                val insertFrom = this.paymentItems.size
                                var insertedCount = paymentItems.size
                                this.paymentItems.addAll(paymentItems)
                                if (isMoreItemsToLoad) {
                                    this.paymentItems.add(PaymentLoadingItem())
                                    insertedCount += 1
                                }
                                paymentListAdapter.data = this.paymentItems
                                paymentListAdapter.notifyItemRangeInserted(insertFrom, insertedCount)
                            }
                            // Runs after isFirstStart has turned false, so it now chooses between
                            // the hint and the list.
                            refreshHintView()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }, Consumer<Throwable> { e ->
                        this.isLoading = false
                        e.printStackTrace()
                    }).addTo(rxDisposables)
        }
    }
}
