/*
 * Runs a search on TestFQActivity's fragment after a visitor login and checks that "noodle" lists
 * exactly two results, in the server's order and with names in the app's language.
 */
package com.ralrivio.food;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class TestFQActivityTest extends AppTestBase {

    @Test
    public void searchShowsTheServersMatches() throws Exception {
        // The search is sent with the stored session, so a visitor logs in first.
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_skip_button).performClick();
        // The skip is done once the login screen has started its next activity; peek leaves that
        // intent queued.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        TestFQActivity activity = Robolectric.buildActivity(TestFQActivity.class).setup().get();
        View screen = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getView();
        ((EditText) screen.findViewById(R.id.four_sqaure_search_edittext)).setText("noodle");
        screen.findViewById(R.id.four_sqaure_search_button).performClick();
        final RecyclerView results = screen.findViewById(R.id.four_sqaure_search_recycler_view);
        // A holder at position 1 means both rows are laid out before their names are read.
        waitFor(() -> results.findViewHolderForAdapterPosition(1) != null);

        // Harbour Noodle House and Night Market Noodles, named in the app's language.
        assertEquals(2, results.getAdapter().getItemCount());
        assertEquals("海港麵家", name(results, 0));
        assertEquals("夜市麵檔", name(results, 1));
    }

    /**
     * Throws NullPointerException if the row at that position has no holder.
     */
    private static String name(RecyclerView results, int position) {
        View row = results.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.restName)).getText().toString();
    }
}
