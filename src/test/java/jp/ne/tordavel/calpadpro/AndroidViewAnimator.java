package jp.ne.tordavel.calpadpro;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets ViewAnimator run Android's own code. Robolectric's default shadow keeps the shown child
 * apart from the field that ViewSwitcher.getNextView reads, so on a second switch the screens
 * would fill the view that is shown instead of the next one.
 */
@Implements(ViewAnimator.class)
public class AndroidViewAnimator extends ShadowViewGroup {
}
