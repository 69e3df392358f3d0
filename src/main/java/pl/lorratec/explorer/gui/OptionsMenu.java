/*
 * Shows a popup that wraps a given content view in a root layout inflated from resources and
 * places it along the bottom of the screen. The constructor builds the window once and adds the
 * content; each show call sets the background and size, then positions the window over the
 * anchor's window.
 */
package pl.lorratec.explorer.gui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import pl.lorratec.explorer.R;

public class OptionsMenu extends CustomPopupWindow {


  private final LayoutInflater inflater;
  private final Context context;

  private final ViewGroup root;

  private int xPos;

  private int yPos;

  private View content;

  protected static final int ANIM_GROW_FROM_LEFT = 1;
  protected static final int ANIM_GROW_FROM_RIGHT = 2;
  protected static final int ANIM_GROW_FROM_CENTER = 3;
  protected static final int ANIM_REFLECT = 4;
  protected static final int ANIM_AUTO = 5;

  /**
   * @param anchor {@link View} on which to anchor the menu
   * @param content {@link View} shown inside the menu
   */
  public OptionsMenu(View anchor, View content) {
    super(anchor);

    this.context = anchor.getContext();
    this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.root = (ViewGroup) this.inflater.inflate(R.layout.opt_menu_root, null);

    setContentView(root);
    this.content = content;
    window.setAnimationStyle(R.style.Animations_OptionsMenu);
    createActionList();
  }

  /**
   * Sets y so the content's bottom meets the display's bottom: a 1280 px display and 300 px
   * content give y 980. The window spans the full width and does not take focus.
   */
  @SuppressWarnings("deprecation")
  public void show() {

    this.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.background_light)));
    preShow();

    window.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
    window.setFocusable(false);
    this.root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    this.root.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    int height = this.windowManager.getDefaultDisplay().getHeight();

    // place the menu at the bottom of the screen
    xPos = 0;
    yPos = height - content.getHeight();

    window.showAtLocation(this.anchor, Gravity.NO_GRAVITY, xPos, yPos);

  }

  /**
   * Makes the content focusable and clickable so it handles its own touches, then adds it to the
   * root.
   */
  private void createActionList() {
    this.content.setFocusable(true);
    this.content.setClickable(true);
    this.root.addView(this.content);
  }
}
