/*
 * Shows a local PDF one page at a time in a swipeable pager, using the platform PdfRenderer, with
 * an overlay of previous/next buttons and a page indicator plus a tappable page list for jumping
 * to a page. onCreate reads the title, path and MIME type from the intent, then openPdf sets
 * pageCount, which setupViewPager and setupThumbnails read, so openPdf must run first.
 * currentPage, controlsVisible and userInteracted are shared by the click, tap, page-change and
 * delayed-hide handlers, and updateControls redraws the overlay from currentPage and pageCount.
 * The renderer and its file descriptor stay open for the activity's life and are closed in
 * onDestroy.
 */
package com.allara.teamwork.ui.pdf;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.multimedia.MediaScanner;
import com.allara.teamwork.ui.multimedia.PhotoViewViewPager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoViewAttacher;

import unnamed.FileUtils;
import unnamed.StoragePaths;
import unnamed.ViewUtils;

/**
 * PdfRenderer exists only from API 21, which is why the class is marked for LOLLIPOP.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PDFViewerActivity extends BaseActivity implements View.OnClickListener, PhotoViewAttacher.OnViewTapListener {

    /**
     * Intent extra keys; the title is also used as the file name when the PDF is saved to the
     * download directory.
     */
    public static final String EXTRA_PDF_TITLE = "EXTRA_PDF_TITLE";
    public static final String EXTRA_PDF_FILE_PATH = "EXTRA_PDF_FILE_PATH";
    public static final String EXTRA_MIME_TYPE = "EXTRA_MIME_TYPE";
    /**
     * Time the controls stay up after onStart before they hide on their own, unless the user has
     * touched something.
     */
    private static final int HIDE_DELAY_MS = 3000;

    /**
     * Comes from EXTRA_PDF_TITLE and names both the action bar title and the copied file in
     * savePdf.
     */
    private String title2;
    private String filePath;
    private String mimeType;

    /**
     * Both are opened in openPdf and closed in closePdf; they stay null if opening the file
     * failed.
     */
    private ParcelFileDescriptor fileDescriptor;
    private PdfRenderer pdfRenderer;

    private PhotoViewViewPager viewPager;

    private PdfPagerAdapter pageAdapter;
    /**
     * Kept in step with the pager by onPageSelected and by nothing else; the buttons read it to
     * pick the neighbouring page.
     */
    private int currentPage = 0;
    /**
     * Set once by openPdf and stays 0 if the file could not be opened, which leaves the pager and
     * page list empty.
     */
    private int pageCount;

    private LinearLayout controlsOverlay;

    private ImageButton previousButton;
    private ImageButton nextButton;

    private TextView pageIndicator;

    private PageListAdapter thumbnailAdapter;
    private RecyclerView thumbnailList;
    private LinearLayout thumbnailPanel;
    private LinearLayoutManager layoutManager;

    /**
     * Tracks whether the overlay was last told to show or hide, since the fade animations leave
     * the real alpha in between for a while.
     */
    private boolean controlsVisible = false;
    /**
     * Once true, the delayed auto-hide posted in onStart does nothing.
     */
    private boolean userInteracted = false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.activity_pdf_viewer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation closes the viewer; the super result is returned for every item.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_pdf_viewer_save_file:
                savePdf();
                break;
            case R.id.menu_pdf_viewer_share_file:
                sharePdf();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pdf_viewer_back_button:
                // The back button is disabled on the first page by updateControls; currentPage
                // itself changes only when the pager reports the new selection.
                viewPager.setCurrentItem(currentPage-1);
                break;
            case R.id.pdf_viewer_page_number:
                if (thumbnailPanel.isShown()) hideThumbnails();
                else showThumbnails();
                break;
            case R.id.pdf_viewer_next_button:
                viewPager.setCurrentItem(currentPage+1);
                break;
        }
        // Any click counts as interaction, so the pending auto-hide from onStart is cancelled.
        userInteracted = true;
        updateControls();
    }

    @Override
    public void onViewTap(View view, float x, float y) {
        // While the page list is open a tap only closes it and leaves the controls as they are,
        // because the shown check runs before hideThumbnails.
        if (!thumbnailPanel.isShown()) {
            if (controlsVisible) {
                hideControls();
                controlsVisible = false;
            }
            else {
                showControls();
                controlsVisible = true;
            }
            if (!userInteracted) userInteracted = true;
        }

        if (thumbnailPanel.isShown()) hideThumbnails();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pdf_viewer);

        Intent intent = getIntent();
        title2 = intent.getStringExtra(EXTRA_PDF_TITLE);
        filePath = intent.getStringExtra(EXTRA_PDF_FILE_PATH);
        mimeType = intent.getStringExtra(EXTRA_MIME_TYPE);

        // Order matters: the pager and page list size themselves from pageCount, which openPdf
        // sets.
        openPdf();
        setupActionBarTitle();
        setupViewPager();
        setupThumbnails();
    }



    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, e.g. when coming back from another app, so the controls briefly
        // reappear whenever they were hidden.
        if (!controlsVisible) {
            showControls();
            controlsVisible = true;
            // temporarily show the controls to let the user know they exist
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Rechecked after the delay, because in the meantime the user may have tapped,
                    // hidden the controls or opened the page list.
                    if (!userInteracted && controlsVisible && !thumbnailPanel.isShown()) {
                        hideControls();
                        controlsVisible = false;
                    }
                }
            }, HIDE_DELAY_MS);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        closePdf();
    }

    private void setupActionBarTitle() {
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(title2);
    }

    private void setupViewPager() {
        // The adapter keeps this pageCount value; a later change to the field would not reach it.
        pageAdapter = new PdfPagerAdapter(this, pageCount);

        viewPager = (PhotoViewViewPager) findViewById(R.id.pdf_viewer_view_pager);
        viewPager.setAdapter(pageAdapter);
        // Puts a 5 dp gap between neighbouring pages while swiping.
        viewPager.setPageMargin((int) ViewUtils.dpToPx(PDFViewerActivity.this, 5));
        // Keeps two pages on each side alive, so up to five rendered page bitmaps can exist at
        // once.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                currentPage = i;
                updateControls();
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                // nothing
            }
        });

        controlsOverlay = (LinearLayout) findViewById(R.id.pdf_viewer_controls);

        previousButton = (ImageButton) findViewById(R.id.pdf_viewer_back_button);
        nextButton = (ImageButton) findViewById(R.id.pdf_viewer_next_button);
        pageIndicator = (TextView) findViewById(R.id.pdf_viewer_page_number);

        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        pageIndicator.setOnClickListener(this);

        // Called only after the buttons and indicator are found, since updateControls writes to
        // them.
        updateControls();
    }

    private void setupThumbnails() {
        ArrayList<CharSequence> pageNumbers = new ArrayList<>();
        // Labels are 1-based: index 0 passes "1" into the page_list_item_msg string.
        for (int i=0; i < pageCount; i++) {
            pageNumbers.add(getString(R.string.page_list_item_msg, Integer.toString(i+1)));
        }
        thumbnailAdapter = new PageListAdapter(this, pageNumbers);
        thumbnailAdapter.setListener2(new PageSelectListener() {
            @Override
            public void onPageSelected2(int index) {
                // The pager's onPageSelected updates currentPage; the panel then closes so the
                // chosen page is visible.
                viewPager.setCurrentItem(index);
                updateControls();
                hideThumbnails();
            }
        });
        thumbnailList = (RecyclerView) findViewById(R.id.page_scroll_view);
        layoutManager = new LinearLayoutManager(this);
        thumbnailList.setLayoutManager(layoutManager);
        thumbnailList.setAdapter(thumbnailAdapter);
        thumbnailPanel = (LinearLayout) findViewById(R.id.thumbnail_panel);
    }

    /**
     * Example: with pageCount 5 and currentPage 4, previous is enabled, next is disabled and
     * dimmed to half alpha, and the indicator reads "5/5".
     */
    private void updateControls() {
        previousButton.setEnabled(currentPage != 0);
        previousButton.setAlpha(currentPage != 0 ? 1f : 0.5f);
        nextButton.setEnabled(pageCount > currentPage+1);
        nextButton.setAlpha(pageCount > currentPage+1 ? 1f : 0.5f);
        pageIndicator.setText(Integer.toString(currentPage+1).concat("/").concat(Integer.toString(pageCount)));

    }

    private void showThumbnails() {
        thumbnailPanel.setVisibility(View.VISIBLE);
    }

    private void hideThumbnails() {
        thumbnailPanel.setVisibility(View.GONE);
    }

    private void showControls() {

        // The overlay is made visible when the fade starts, because hideControls sets it GONE at
        // the end of its fade-out.
        controlsOverlay.animate().alpha(1f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                controlsOverlay.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideControls() {
        // The page indicator is disabled while fading out so a tap on the fading overlay cannot
        // open the page list, and is enabled again once the overlay is GONE.
        controlsOverlay.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                pageIndicator.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                pageIndicator.setEnabled(true);
                controlsOverlay.setVisibility(View.GONE);

            }
        });
    }

    private void openPdf() {
        File file = new File(filePath);

        try {
            // Opened read-only; PdfRenderer needs a seekable descriptor, which a file descriptor
            // provides.
            fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            pdfRenderer = new PdfRenderer(fileDescriptor);
            pageCount = pdfRenderer.getPageCount();
        } catch (IOException e) {
            e.printStackTrace();
            // finish only schedules closing; onCreate still goes on to build the UI with pageCount
            // left at 0.
            finish();
        }
    }

    private void closePdf() {
        try {
            // the renderer or descriptor is missing when opening the file failed
            if (pdfRenderer != null) pdfRenderer.close();
            if (fileDescriptor != null) fileDescriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private void sharePdf() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The authority is the package name plus ".provider"; getUriForFile throws
            // IllegalArgumentException when the file lies outside the provider's configured paths,
            // which the second catch logs.
            Uri contentUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(filePath));

            // Lets the receiving app read and write through the content URI without needing
            // storage permission.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setDataAndType(contentUri, mimeType);

            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showMessage(getString(R.string.cannot_open_file_description), -1);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void savePdf() {
        File src = new File(filePath);
        // The target is the download directory plus the title, so a title holding separators or
        // ".." could point elsewhere; isInsideDir stops that before any copy.
        String downloadDir = String.valueOf(StoragePaths.getDownloadDir(getApplicationContext()));
        String dstPath = downloadDir + File.separator + title2;
        File dst = new File(dstPath);

        if (!isInsideDir(new File(downloadDir), dst)) {
            showMessage(getString(R.string.file_save_fail_message), 0);
            return;
        }

        // A copy failure is only logged; success is judged below by whether the destination file
        // exists.
        try {
            FileUtils.copyFile(src, dst);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (dst.exists()) {
            // The saved file is handed to MediaScanner and the message shows the title and full
            // saved path.
            new MediaScanner(this, dst);
            showMessage(getString(R.string.file_saved_message, title2, dst.getPath()), 0);
        }

        else {
            showMessage(getString(R.string.file_save_fail_message), 0);
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing, e.g.
     * "/x/Download/../a.pdf" becomes "/x/a.pdf" and fails the prefix check.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            // Adding the separator stops a sibling such as "/x/Download2/a.pdf" from matching base
            // "/x/Download"; any error while resolving counts as outside.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Builds one zoomable ImageView per page and renders that page into it at once, on the calling
     * thread.
     */
    private class PdfPagerAdapter extends PagerAdapter {
        private int pageCount;
        private Context context;

        public PdfPagerAdapter(Context context, int pageCount) {
            this.context = context;
            this.pageCount = pageCount;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The ImageView returned by instantiateItem is itself the key object, so identity
            // comparison is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            ));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // Adds pinch-zoom to the page and routes single taps to the activity's onViewTap,
            // which toggles the controls.
            PhotoViewAttacher photoViewAttacher = new PhotoViewAttacher(imageView);
            photoViewAttacher.setOnViewTapListener(PDFViewerActivity.this);

            renderPage(imageView, position);
            container.addView(imageView);

            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ImageView) object);
        }

        /**
         * PdfRenderer allows only one page open at a time, so each page is closed right after
         * drawing before another can be opened.
         */
        private void renderPage(final ImageView imageView, int position) {
            PdfRenderer.Page page = pdfRenderer.openPage(position);

            // scale the page to a width of 1600 pixels
            final float multiplier = 1600f / page.getWidth();
            Bitmap bitmap = Bitmap.createBitmap((int) (page.getWidth() * multiplier),
                    (int) (page.getHeight() * multiplier), Bitmap.Config.ARGB_8888);

            // With no clip and no transform the whole page is scaled to fill the bitmap.
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            imageView.setImageBitmap(bitmap);

            page.close();
        }
    }


    /**
     * Lists one text label per page; a click on a label reports its position to the listener set
     * by setListener2.
     */
    private class PageListAdapter extends RecyclerView.Adapter<PageListAdapter.PageViewHolder> {

        private LayoutInflater inflater;
        /**
         * Each view holder copies this listener when it is created, so it must be set before the
         * list first lays out its items.
         */
        public PageSelectListener listener;
        private ArrayList<CharSequence> labels;
        private Context context;

        public void setListener2(PageSelectListener listener) {
            this.listener = listener;
        }

        public PageListAdapter(Context context, ArrayList<CharSequence> labels) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.labels = labels;
        }

        /**
         * Called from onCreateViewHolder; inflating without attaching lets the RecyclerView add
         * the view itself.
         */
        public PageViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.list_item_page_number, parent, false);
            PageViewHolder viewHolder = new PageViewHolder(view, listener);
            return viewHolder;
        }

        /**
         * Called from onBindViewHolder; only the label text changes when a holder is reused for
         * another position.
         */
        public void bindPageLabel(PageViewHolder viewHolder, int pos) {
            final CharSequence label = labels.get(pos);
            viewHolder.label.setText(label);
        }

        @Override
        public int getItemCount() {
            return labels.size();
        }

        @Override
        public PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(PageViewHolder pageViewHolder, int pos) {
            bindPageLabel(pageViewHolder, pos);
        }

        public class PageViewHolder extends RecyclerView.ViewHolder {
            public TextView label;
            public PageSelectListener listener;
            public PageViewHolder(View itemView, PageSelectListener listener) {
                super(itemView);
                this.listener = listener;

                label = (TextView) itemView.findViewById(R.id.page_list_item_label);

                label.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getAdapterPosition returns -1 while the item has no adapter position,
                        // e.g. during removal, and such clicks are ignored.
                        if (PageViewHolder.this.listener != null && getAdapterPosition() != -1) {
                            PageViewHolder.this.listener.onPageSelected2(getAdapterPosition());
                        }
                    }
                });
            }
        }

    }

    /**
     * Callback from the page list carrying the 0-based page index to show.
     */
    public interface PageSelectListener {
        void onPageSelected2(int index);
    }

}
