/*
 * Shows one issue's details, opens a sample of it in the reader, and drives a subscription
 * purchase through PayU. The issue comes from the intent's parcelable extra or from saved state.
 * If neither provides one, it is fetched by id with a queued GetIssueDetailsTask, and
 * loadIssueDetails later receives the result; an issue that is already present is fetched again
 * when online. A purchase runs from the buy dialog's positiveClick to onBuyPressed, which creates
 * and registers a PayuPaymentExecutor. After that, getNewOrder queues an AddToBasketTask,
 * newOrderDetails starts the payment, and paymentResult ends it. The executor is registered in
 * onResume and unregistered in onPause, and purchase state survives recreation through
 * IssueDetailsActivitySaveState.
 */
package pl.raldefen.reader.activity.issueDatails;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.renrator.android.pdfviewer.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

import pl.raldefen.reader.DownloadManager;
import pl.raldefen.reader.activity.PDFReaderActivity;
import pl.raldefen.reader.activity.TitleActivity;
import pl.raldefen.reader.activity.issueCatalogue.IssueCatalogueActivity;
import pl.raldefen.reader.activity.login.login.LoginActivity;
import pl.raldefen.reader.fragment.CoverFragment;
import pl.raldefen.reader.fragment.SelectSubscriptionFragment;
import pl.raldefen.reader.model.Issue;
import pl.raldefen.reader.model.IssueTitle;
import pl.raldefen.reader.model.IssueTitlesList;
import pl.raldefen.reader.model.PayUPaymentDetails;
import pl.raldefen.reader.model.Subscription;
import pl.raldefen.reader.model.User;
import pl.raldefen.reader.payU.CantMakePaymentDialog;
import pl.raldefen.reader.payU.PayuPaymentExecutor;
import pl.raldefen.reader.payU.PayuPaymentResult;
import pl.raldefen.reader.task.AddToBasketTask;
import pl.raldefen.reader.task.DownloadCoverTask;
import pl.raldefen.reader.task.GetFreeIssueTask;
import pl.raldefen.reader.task.GetIssueDetailsTask;
import pl.raldefen.reader.task.GetRecommendedIssueTitlesList;
import pl.raldefen.reader.task.GetSampleBaseXmlTask;
import pl.raldefen.reader.utils.ApplicationUtils;
import pl.raldefen.reader.utils.CoverCache;
import pl.raldefen.reader.utils.DbTools;
import pl.raldefen.reader.utils.DialogTools;
import pl.raldefen.reader.utils.NetworkUtil;
import pl.raldefen.reader.utils.ViewUtils;

import timber.log.Timber;

public class IssueDetailsActivity extends AppCompatActivity implements
        PayuPaymentResult,
        GetRecommendedIssueTitlesList.OnPostExecute,
        SelectSubscriptionFragment.OnResult,
        GetFreeIssueTask.OnResult {
    public static final String TAG = "IssueDetailsActivity";
    public static final String ISSUE_TAG = "issue_tag";
    public static final String ISSUE_ID_TAG = "issue_id_tag";
    public static final String SUBSCRIPTION_TAG = "issue_tag";
    /**
     * Key under which onSaveInstanceState stores the whole save-state parcel.
     */
    private static final String PAYU_BUNDLE = "PAYU_BUNDLE";
    /**
     * Created in onBuyPressed, or on restore when a subscription had been picked; set to null
     * after a successful payment.
     */
    public PayuPaymentExecutor mPayuPaymentExecutor;
    /**
     * True only between onResume and onPause.
     */
    public boolean activityIsOpened = false;
    public boolean addingToBasket = false;
    /**
     * True while the subscription-choice dialog is up; positiveClick and negativeClick clear it.
     */
    public boolean showBuyOptions = false;
    /**
     * True while the payment-succeeded dialog is open, so loadFromSavedState can reopen it.
     */
    boolean showBoughtDialog = false;
    boolean boughtCancelledDialog = false;
    private FrameLayout mProgressBarView;
    private ImageView mCoverImageView;
    private Issue mIssue;
    private Subscription mSubscription;
    /**
     * Taken from the issue in initLayout and passed to the buy dialog; it is the same list that
     * onBuyPressed indexes.
     */
    List<Subscription> subscriptionList;
    private PayUPaymentDetails mPayUPaymentDetails;
    /**
     * Order id from the latest payment details, shown in the success dialog.
     */
    private int orderId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_issue_details);
        Timber.d("onCreate");
        mProgressBarView = findViewById(R.id.loader);
        // issueSelected is true when neither the intent nor the saved state supplied an issue,
        // which means a details download has already been queued below.
        boolean issueSelected = false;
        mIssue = getIntent().getParcelableExtra(ISSUE_TAG);
        // Saved state, when present, overrides the issue taken from the intent.
        if (savedInstanceState != null) {
            loadFromSavedState(savedInstanceState);
        }
        if (mIssue == null) {
            issueSelected = true;
            showLoader();
            downloadIssue();
        } else {
            initLayout();
        }
        // An issue that is already displayed is refreshed when online; the condition skips this
        // when the download above has already started.
        if (!issueSelected && NetworkUtil.isNetworkActive(this)) {
            downloadIssue();
        }
        // Without an issue the toolbar has no title and no recommendations load; loadIssueDetails
        // repeats both calls when the first details arrive.
        prepareToolbar();
        prepareInterestingCovers();
        ViewUtils.supportSetActivityOrientation(this);
        // Returns at once if initLayout has not run, because the cover view is still null.
        supportCoverSize();

    }

    private void loadFromSavedState(Bundle savedInstanceState) {
        IssueDetailsActivitySaveState savedData = savedInstanceState.getParcelable(PAYU_BUNDLE);
        if (savedData != null) {
            mPayUPaymentDetails = savedData.payUPaymentDetails;
            mSubscription = savedData.subscription;
            mIssue = savedData.issue;
            showBuyOptions = savedData.showBuyOptions;
            showBoughtDialog = savedData.positiveBoughtDialog;
            boughtCancelledDialog = savedData.cancelBoughtDialog;
            // The executor is rebuilt only when a subscription had been chosen, so a purchase in
            // progress can keep getting results after recreation.
            if (mSubscription != null) {
                mPayuPaymentExecutor = new PayuPaymentExecutor(this,
                        getSupportFragmentManager(),
                        null,
                        this);
            }
            if (showBoughtDialog) {
                showPositiveBoughtResult();
            }
        } else {
            Timber.d("savedData is null");
        }
    }

    void supportCoverSize() {
        // the cover view only exists once the layout has been initialised
        if (mCoverImageView == null) {
            return;
        }
        // The listener removes itself on its first layout pass, so it runs once.
        mCoverImageView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        mCoverImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

    }

    private void downloadIssue() {
        Timber.d("downloadIssue");
        Timber.i(String.valueOf(mIssue));
        // With no issue yet, the id comes from the ISSUE_ID_TAG extra, defaulting to 0 when the
        // extra is missing.
        Long issueId = mIssue == null ? getIntent().getLongExtra(ISSUE_ID_TAG, 0L) : mIssue.getIssueId();
        GetIssueDetailsTask task = new GetIssueDetailsTask(this, issueId);
        DownloadManager.getInstance().addToPriorityQueue(task);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Timber.d("onResume");
        activityIsOpened = true;
        // Pairs with the unregister in onPause.
        if (mPayuPaymentExecutor != null) {
            mPayuPaymentExecutor.register();
        }
        // CoverCache.openBuyDialog is a one-shot flag: it is cleared after the buy list or the
        // can't-pay dialog is shown.
        if (CoverCache.openBuyDialog) {
            if (ApplicationUtils.isPayuSdkSupport()) {
                showListToBuy();
            } else {
                showCantPaymentDialog();
            }
            CoverCache.openBuyDialog = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the home arrow, closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    private void prepareToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();

        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_48dp);
            ab.setDisplayShowTitleEnabled(true);
            if (mIssue != null) {
                ab.setTitle(mIssue.getName() + " " + mIssue.getNumber());
            }

        }
    }

    private void initLayout() {
        Timber.i("mIssue %s", mIssue.toString());
        ((TextView) findViewById(R.id.issueDate)).setText(mIssue.getReleaseDate());
        ((TextView) findViewById(R.id.pageNumber)).setText(String.valueOf(mIssue.getPageNumber()));
        ((TextView) findViewById(R.id.publisher)).setText(mIssue.getPublisher());

        // A null or empty description hides the whole "in this number" section.
        if (mIssue.getDescription() != null && !mIssue.getDescription().equals("")) {
            ((TextView) findViewById(R.id.description)).setText(Html.fromHtml(mIssue.getDescription()));
        } else {
            findViewById(R.id.in_this_number).setVisibility(View.GONE);
        }
        subscriptionList = mIssue.getSubscriptions();
        Button read = findViewById(R.id.read);
        // showDemo controls the read button here and the cover click in setCoverImageView.
        if (mIssue.showDemo()) {
            read.setOnClickListener(view -> openReader());
            read.setVisibility(View.VISIBLE);
        } else {
            read.setOnClickListener(null);
            read.setVisibility(View.GONE);
        }
        addCoverToLayout(mIssue);
        // The cover view was looked up just above in addCoverToLayout, so the layout listener can
        // be attached now.
        supportCoverSize();
    }

    public void openReader() {
        showLoader();
        // The loader shown here stays visible until getToPDFReaderActivity hides it.
        GetSampleBaseXmlTask task = new GetSampleBaseXmlTask(this, mIssue.getTitleId(), mIssue.getIssueId());
        DownloadManager.getInstance().addToPriorityQueue(task);
    }

    public void getToPDFReaderActivity(Long titleId, Long issueId) {
        DownloadManager.getInstance().clearQueues();
        Intent intent = new Intent(getApplicationContext(), PDFReaderActivity.class);
        FirebaseCrashlytics.getInstance().log("IssueDetailsActivity.getToPDFReaderActivity :: titleId=" + titleId + " , issueId=" + issueId);
        CoverCache.titleId = titleId;
        CoverCache.issueId = issueId;
        CoverCache.isSample = true;
        CoverCache.idSubscription = mIssue.getIdSubscription();
        // String concatenation turns a null price into "null", so in that case the first
        // subscription's price replaces it.
        CoverCache.cost = "" + mIssue.getOneNumberPrice();
        if (mIssue.getOneNumberPrice() == null) {
            CoverCache.cost = "" + mIssue.getSubscriptions().get(0).getPrice();
        }
        // This overwrites the issueId parameter with the displayed issue's id.
        CoverCache.issueId = mIssue.getIssueId();
        CoverCache.issueName = mIssue.getName();
        CoverCache.isSingleToBuy = false;
        // isSingleToBuy becomes true if any subscription covers exactly one edition.
        for (Subscription subscription : mIssue.getSubscriptions()) {
            if (subscription.getNumberOfEditions() == 1) {
                CoverCache.isSingleToBuy = true;
                break;
            }
        }

        intent.putExtra(ISSUE_TAG, mIssue);
        startActivity(intent);
        hideLoader();
    }

    private void showListToBuy() {
        // A guest gets a toast and is sent to login, with this activity's simple class name as
        // parent_activity.
        if (ApplicationUtils.isLoggedAsGuest(this)) {
            Toast.makeText(this, R.string.mustLoginToBuy,Toast.LENGTH_LONG).show();
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("parent_activity", getClass().getSimpleName());
            startActivity(intent);
        } else if(isFreeIssue()){
            GetFreeIssueTask getFreeIssueTask = new GetFreeIssueTask(this, mIssue.getIssueId());
            DownloadManager.getInstance().addToPriorityQueue(getFreeIssueTask);
        } else {
            showBuyOptions = true;
            DialogTools.showSelectSubscriptionToBuyDialog(this, mIssue, subscriptionList);
        }
    }

    private boolean isFreeIssue() {
        // Only the first subscription's price is checked, by boxed equality with 0f: a price of
        // 0.0f counts as free, 0.5f does not.
        return mIssue.getSubscriptions().size() > 0 && mIssue.getSubscriptions().get(0).getPrice().equals(0f);
    }

    private void addCoverToLayout(Issue issue) {
        mCoverImageView = findViewById(R.id.cover);

        DownloadCoverTask getCoverTask = new DownloadCoverTask(this, issue, null, -1, true);
        // The cover is requested at half the screen width; on a 1080 px wide display the size
        // argument is "540".
        DownloadManager.getInstance().addToPriorityQueue(getCoverTask, String.valueOf((getWindowSize().x) / 2));

    }


    public void onBuyPressed(int selected) {
        Timber.d("onBuyPressed");
        Timber.d("true");
        // selected is an index into the issue's subscriptions, the same list the dialog was built
        // from.
        mSubscription = mIssue.getSubscriptions().get(selected);
        // The old executor is unregistered before it is replaced, so only one stays registered.
        if (mPayuPaymentExecutor != null) {
            mPayuPaymentExecutor.unregister();
        }
        mPayuPaymentExecutor = new PayuPaymentExecutor(this,
                getSupportFragmentManager(),
                null,
                this);
        mPayuPaymentExecutor.register();
        mPayuPaymentExecutor.showPaymentDialog();
    }

    private void showCantPaymentDialog() {
        Timber.d("showCantPaymentDialog");
        final CantMakePaymentDialog cantMakePaymentDialog = CantMakePaymentDialog.newInstance();
        cantMakePaymentDialog.show(getSupportFragmentManager(), "dialog");
    }

    void addToBasket(final Subscription subscription) {
        Timber.d("addToBasket");
        showLoader();
        // Name and address for the basket come from the logged-in user's database record.
        User user = DbTools.getUserDao(getApplicationContext()).getUserById(ApplicationUtils.getLoggedUserId(getApplicationContext()));
        AddToBasketTask addToBasketTask = new AddToBasketTask(this, mIssue, subscription, user.getFirstname(), user.getLastname(),
                user.getStreet(), user.getPostcode(), user.getCity(), user.getCountry());
        DownloadManager.getInstance().addToPriorityQueue(addToBasketTask);
        // Remembered so that getNewOrder can add the same subscription to the basket again.
        mSubscription = subscription;
        addingToBasket = true;
    }

    public void setCoverImageView(Bitmap bitmap) {
        bitmap = cropImage(bitmap);
        // Height-to-width ratio after cropping: a 1000x1500 bitmap crops to 1000x700, giving 0.7,
        // so a view 400 px wide gets a height of 280.
        double div = bitmap.getHeight() * 1.0 / bitmap.getWidth();

        ViewGroup.LayoutParams layoutParamsCoverImageView = mCoverImageView.getLayoutParams();
        layoutParamsCoverImageView.height = (int) (div * mCoverImageView.getWidth());
        mCoverImageView.setLayoutParams(layoutParamsCoverImageView);


        mCoverImageView.setImageBitmap(cropImage(bitmap));

        if(mIssue.showDemo()){
            mCoverImageView.setOnClickListener(view -> openReader());
        } else {
            mCoverImageView.setOnClickListener(null);
        }
    }

    // limits the cover height to 70% of its width
    private Bitmap cropImage(Bitmap bitmap) {
        // Cropping starts at y 0, so the top of the image is kept; a 1000x600 image stays whole
        // because min(600, 700) is 600.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), Math.min(bitmap.getHeight(), (int) (bitmap.getWidth() * 0.7)));
    }

    private Point getWindowSize() {
        final Display defaultDisplay = getWindowManager().getDefaultDisplay();
        final Point point = new Point();
        // Fills the point with the default display's size in pixels.
        defaultDisplay.getSize(point);
        return point;
    }

    public void hideLoader() {
        mProgressBarView.setVisibility(View.GONE);
    }

    private void showLoader() {
        mProgressBarView.setVisibility(View.VISIBLE);
    }

    public void loadIssueDetails(Issue issue) {
        // Opened by id, the screen had no issue for its title and recommendations until now.
        boolean firstDetails = this.mIssue == null;
        this.mIssue = issue;
        initLayout();
        if (firstDetails) {
            prepareToolbar();
            prepareInterestingCovers();
        }
        hideLoader();
    }

    public void newOrderDetails(PayUPaymentDetails payUPaymentDetails) {
        orderId = payUPaymentDetails.getOrderId();
        mPayUPaymentDetails = payUPaymentDetails;
        // The executor's dialog is dismissed before the payment runs with the new order details.
        mPayuPaymentExecutor.dialog.dismiss();
        mPayuPaymentExecutor.executePayment(payUPaymentDetails);
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityIsOpened = false;
        if (mPayuPaymentExecutor != null) {
            mPayuPaymentExecutor.unregister();
        }
    }

    @Override
    public void paymentResult(boolean result) {
        Timber.d("paymentResult");
        if (result) {
            // On success the executor is unregistered and dropped so onResume will not register it
            // again. On failure the payment dialog opens again for another attempt.
            showPositiveBoughtResult();
            mPayuPaymentExecutor.unregister();
            mPayuPaymentExecutor = null;
        } else {
            Timber.d("payment result isn't correct");
            mPayuPaymentExecutor.showPaymentDialog();
        }
    }

    @Override
    public void getNewOrder() {
        addToBasket(mSubscription);
    }


    void showPositiveBoughtResult() {
        // The flag is set before the dialog opens so that onSaveInstanceState records it. Either
        // answer clears it, and OK returns to TitleActivity with CLEAR_TOP.
        showBoughtDialog = true;
        DialogTools.showPaymentSucceeded(this, orderId, isOk -> {
            if(isOk){
                Intent intent = new Intent(this, TitleActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                showBoughtDialog = false;
                startActivity(intent);
            } else {
                showBoughtDialog = false;
            }
        });
    }

    private void prepareInterestingCovers() {
        if (mIssue == null) {
            return;
        }
        final GetRecommendedIssueTitlesList getInterestingCovers = new GetRecommendedIssueTitlesList(this, this, mIssue.getTitleId());
        // Runs directly instead of through DownloadManager; the result arrives in
        // onPostExecuteGetRecommendedIssueTitlesList.
        getInterestingCovers.execute();
    }

    public void setInterestingCovers(final IssueTitlesList issueTitleList) {

        if (issueTitleList == null || issueTitleList.issueTitleList == null)
            return;

        // The first three entries fill the three containers frag_1, frag_2 and frag_3 in order.
        setInterestingIssueFragment(issueTitleList.issueTitleList.get(0), R.id.frag_1);
        setInterestingIssueFragment(issueTitleList.issueTitleList.get(1), R.id.frag_2);
        setInterestingIssueFragment(issueTitleList.issueTitleList.get(2), R.id.frag_3);
    }

    private void setInterestingIssueFragment(final IssueTitle issueTitle, int fragmentId) {
        FrameLayout fragmentContainer = findViewById(fragmentId);
        if (fragmentContainer != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The fragment gets the container's width at this moment. commitAllowingStateLoss lets
            // the transaction commit even after the state has been saved.
            transaction.add(fragmentId, CoverFragment.getInstance(issueTitle, fragmentContainer.getWidth()), "fragment");
            transaction.commitAllowingStateLoss();
            // Tapping a recommendation opens the catalogue for that title with cover_download set.
            fragmentContainer.setOnClickListener(view -> {
                final Intent intent = new Intent(getApplicationContext(), IssueCatalogueActivity.class);
                intent.putExtra("title_id", issueTitle.titleId);
                intent.putExtra("cover_download", true);
                startActivity(intent);
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        IssueDetailsActivitySaveState issueDetailsActivitySaveState = new IssueDetailsActivitySaveState();
        // Payment details are saved only while an executor exists.
        if (mPayuPaymentExecutor != null) {
            issueDetailsActivitySaveState.payUPaymentDetails = mPayUPaymentDetails;
        }
        if (mSubscription != null) {
            issueDetailsActivitySaveState.subscription = mSubscription;
        }
        issueDetailsActivitySaveState.issue = mIssue;
        issueDetailsActivitySaveState.showBuyOptions = showBuyOptions;
        issueDetailsActivitySaveState.positiveBoughtDialog = showBoughtDialog;
        issueDetailsActivitySaveState.cancelBoughtDialog = boughtCancelledDialog;
        outState.putParcelable(PAYU_BUNDLE, issueDetailsActivitySaveState);
    }

    @Override
    public void onPostExecuteGetRecommendedIssueTitlesList(IssueTitlesList result) {
        setInterestingCovers(result);
    }

    @Override
    public void positiveClick(int selected) {
        showBuyOptions = false;
        Timber.d("selected: %s", selected);
        onBuyPressed(selected);
    }

    @Override
    public void negativeClick() {
        showBuyOptions = false;
    }

    @Override
    public void result(String result) {
        // Only "RESPONSE_OK" shows the added-to-account message; any other value, null included,
        // shows the connection-problem message.
        Toast.makeText(this, getString(result != null && result.equals("RESPONSE_OK") ? R.string.issueAddToAccount : R.string.connection_problem), Toast.LENGTH_LONG).show();
    }
}
