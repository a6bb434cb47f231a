/*
 * Drives a panel of six attachment buttons inside a host view. The constructor finds the panel,
 * wires each button to the matching AttachListener callback and gives each icon a tinted circular
 * background. After the panel's first layout, its size is recorded in static fields and the panel
 * is hidden, so it must be laid out once before expand() can reveal it with the right geometry.
 * expand() and collapse() toggle visibility and keep the expanded flag in step. On API 21 and
 * later they use a circular reveal from the top edge; below that they switch at once.
 * setItemEnabled dims and disables single buttons.
 */
package com.allara.teamwork.ui.chat.view;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.allara.teamwork.R;

import unnamed.ViewUtils;

public class AttachMenu {

    /**
     * Keys for setItemEnabled; each value maps to exactly one button in the switch there.
     */
    public enum AttachType {
        GALLERY,
        PHOTO,
        VIDEO,
        LOCATION,
        CONTACT,
        DOCUMENT,
    }

    /**
     * Receives the button clicks; until it is set, clicks are dropped because each click handler
     * checks for null first.
     */
    private AttachListener listener;
    public void setListener(AttachListener listener) {
        this.listener = listener;
    }

    public interface AttachListener {
        void onGalleryClick();
        void onPhotoClick();
        void onVideoClick();

        void onLocationClick();
        void onContactClick();
        void onDocumentClick();
    }

    /**
     * Geometry captured by the global layout listener in setUpViews and read by expand(). Being
     * static, these are shared by every AttachMenu, so the most recent panel to finish its first
     * layout sets the values all instances use. They stay 0 until then, which gives a zero-size
     * reveal.
     */
    private static int revealCenterX = 0;
    private static int revealWidth = 0;
    private static int revealHeight = 0;

    private View menuView;

    private LinearLayout galleryButton;
    private ImageView galleryIcon;
    private LinearLayout photoButton;
    private ImageView photoIcon;
    private LinearLayout videoButton;
    private ImageView videoIcon;

    private LinearLayout locationButton;
    private ImageView locationIcon;
    private LinearLayout contactButton;
    private ImageView contactIcon;
    private LinearLayout documentButton;
    private ImageView documentIcon;


    /**
     * Looks up the panel by R.id.attach inside the given holder and wires it at once, so the
     * holder must already contain that view.
     */
    public AttachMenu(View holderView) {
        this.menuView = holderView.findViewById(R.id.attach);
        setUpViews(menuView);
    }

    public View getMenuView() {
        return menuView;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * A disabled button is drawn at half opacity and, being disabled, no longer performs clicks,
     * so its listener callback is not reached. Enabling restores full opacity. The switch has a
     * case for every AttachType, so target is null only for a value without a case, and then
     * nothing changes.
     */
    public void setItemEnabled(AttachType type, boolean enabled) {
        View target = null;

        switch (type) {
            case GALLERY:
                target = galleryButton;
                break;
            case PHOTO:
                target = photoButton;
                break;
            case VIDEO:
                target = videoButton;
                break;
            case LOCATION:
                target = locationButton;
                break;
            case CONTACT:
                target = contactButton;
                break;
            case DOCUMENT:
                target = documentButton;
                break;
        }

        if (target != null) {
            if (enabled) {
                ViewCompat.setAlpha(target, 1.0F);
            } else {
                ViewCompat.setAlpha(target, 0.5F);
            }
            target.setEnabled(enabled);
        }
    }

    private void setUpViews(final View container) {
        final Context context = container.getContext();

        // Returning true consumes every touch that reaches the panel itself, so taps on the gaps
        // between buttons do not fall through to views behind it; the buttons still receive their
        // own touches first.
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        // Runs on the first global layout only: it records the laid-out size, removes itself and
        // then hides the panel. The panel therefore has to be visible in the layout at first so it
        // can be measured, and from then on it stays GONE until expand().
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                revealCenterX = container.getRight();
                revealWidth = container.getWidth();
                revealHeight = container.getHeight();

                // The removal method has a different name before API 16, so older devices need the
                // deprecated one.
                if (android.os.Build.VERSION.SDK_INT < 16) {
                    container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                container.setVisibility(View.GONE);
            }
        });

        // Reused for each button: every icon gets the same circular background resource, tinted
        // with its own color.
        Drawable drawable = null;

        galleryButton = (LinearLayout) container.findViewById(R.id.gallery);
        galleryIcon = (ImageView) container.findViewById(R.id.gallery_icon);
        drawable = ViewUtils.getTintedDrawableFromResources(
                context.getResources(),
                R.drawable.bg_rectangle_circle_100,
                Color.parseColor("#FBC02D"));
        ViewUtils.setBackgroundCompat(galleryIcon, drawable);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onGalleryClick();
                }
            }
        });

        photoButton = (LinearLayout) container.findViewById(R.id.photo);
        photoIcon = (ImageView) container.findViewById(R.id.photo_icon);
        drawable = ViewUtils.getTintedDrawableFromResources(
                context.getResources(),
                R.drawable.bg_rectangle_circle_100,
                Color.parseColor("#3F51B5"));
        ViewUtils.setBackgroundCompat(photoIcon, drawable);
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onPhotoClick();
                }
            }
        });

        videoButton = (LinearLayout) container.findViewById(R.id.video);
        videoIcon = (ImageView) container.findViewById(R.id.video_icon);
        drawable = ViewUtils.getTintedDrawableFromResources(
                context.getResources(),
                R.drawable.bg_rectangle_circle_100,
                Color.parseColor("#E53935"));
        ViewUtils.setBackgroundCompat(videoIcon, drawable);
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onVideoClick();
                }
            }
        });

        locationButton = (LinearLayout) container.findViewById(R.id.location);
        locationIcon = (ImageView) container.findViewById(R.id.location_icon);
        drawable = ViewUtils.getTintedDrawableFromResources(
                context.getResources(),
                R.drawable.bg_rectangle_circle_100,
                Color.parseColor("#4CAF50"));
        ViewUtils.setBackgroundCompat(locationIcon, drawable);
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onLocationClick();
                }
            }
        });

        contactButton = (LinearLayout) container.findViewById(R.id.contact);
        contactIcon = (ImageView) container.findViewById(R.id.contact_icon);
        drawable = ViewUtils.getTintedDrawableFromResources(
                context.getResources(),
                R.drawable.bg_rectangle_circle_100,
                Color.parseColor("#4FC3F7"));
        ViewUtils.setBackgroundCompat(contactIcon, drawable);
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onContactClick();
                }
            }
        });

        documentButton = (LinearLayout) container.findViewById(R.id.document);
        documentIcon = (ImageView) container.findViewById(R.id.document_icon);
        drawable = ViewUtils.getTintedDrawableFromResources(
                context.getResources(),
                R.drawable.bg_rectangle_circle_100,
                Color.parseColor("#1E88E5"));
        ViewUtils.setBackgroundCompat(documentIcon, drawable);
        documentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onDocumentClick();
                }
            }
        });
    }

    private boolean expanded;
    /**
     * Ignored while already expanded. On API 21+ a circle centred at (revealCenterX, 0) grows from
     * radius 0 to the diagonal of the recorded size. For a 300 x 400 panel the end radius is
     * hypot(300, 400) = 500, enough to reach the far corner. The panel is GONE before this, so it
     * is made visible when the animation starts.
     */
    public void expand() {
        if (!expanded) {
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                Animator animator = ViewAnimationUtils.createCircularReveal(menuView, revealCenterX, 0, 0, (float) Math.hypot(revealWidth, revealHeight));
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        menuView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                animator.start();
            } else {
                this.menuView.setVisibility(View.VISIBLE);
            }

            // The flag flips as soon as the animation starts rather than when it ends, so a second
            // expand() during the reveal does nothing.
            expanded = true;
        }
    }

    /**
     * Mirror of expand(): the circle shrinks from the diagonal to 0, but its centre and radius
     * come from the panel's current geometry rather than the recorded static values. The panel is
     * set GONE only in onAnimationEnd, so it stays visible while the circle shrinks; below API 21
     * it is hidden at once.
     */
    public void collapse() {
        if (expanded) {
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                Animator animator = ViewAnimationUtils.createCircularReveal(menuView, menuView.getRight(), 0, (float) Math.hypot(menuView.getWidth(), menuView.getHeight()), 0);
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        menuView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        menuView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                animator.start();
            } else {
                menuView.setVisibility(View.GONE);
            }

            expanded = false;
        }
    }
}
