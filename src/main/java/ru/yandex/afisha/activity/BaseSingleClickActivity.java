/*
 * Keeps a flag that callers can clear to block further clicks. It is set back to true on every
 * resume, so a block lasts until the activity returns to the foreground.
 */
package ru.yandex.afisha.activity;

public class BaseSingleClickActivity extends BaseActivity {

    private boolean isClickAllowed = true;

    @Override
    protected void onResume() {
        super.onResume();

        setClickAllowed(true);
    }

    public boolean isClickAllowed() {
        return isClickAllowed;
    }

    public void setClickAllowed(boolean clickAllowed) {
        isClickAllowed = clickAllowed;
    }
}
