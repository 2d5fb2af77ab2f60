/*
 * Checks that the user content provider keeps a single user and honours selections. Once the
 * provider is registered, the test sets a uid twice and expects only the second to remain. It then
 * updates, inserts and deletes rows through the plain ContentResolver calls, and ends with an
 * unrestricted delete that leaves no uid.
 */
package com.melverex.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserProviderTest {

    @Before
    public void createProvider() {
        // Registered under the authority the manifest declares.
        Robolectric.buildContentProvider(UserProvider.class).create();
    }

    @Test
    public void keepsOnlyTheLatestUser() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // Setting "u2" after "u1" must make getUid return "u2", so a later set replaces the
        // earlier user rather than adding beside it.
        UserContract.Users.setUid(cr, "u1");
        UserContract.Users.setUid(cr, "u2");
        assertEquals("u2", UserContract.Users.getUid(cr));

        ContentValues values = new ContentValues();
        values.put(UserContract.Users.NAME, "Ann");
        // The update returns the number of rows it changed; exactly one row matches ID = "u2".
        assertEquals(1, cr.update(UserContract.Users.getContentUri(), values, UserContract.Users.ID + "=?", new String[]{"u2"}));
        assertEquals("Ann", UserContract.Users.getUserName(cr, "u2"));

        // A selection deletes only the user it names.
        values.put(UserContract.Users.ID, "u3");
        // The values still carry NAME "Ann" from the earlier put, so this inserts a second row u3
        // with the same name.
        cr.insert(UserContract.Users.getContentUri(), values);
        assertEquals(1, cr.delete(UserContract.Users.getContentUri(), UserContract.Users.ID + "=?", new String[]{"u3"}));
        // If the delete had also removed u2, this lookup would no longer find "Ann".
        assertEquals("Ann", UserContract.Users.getUserName(cr, "u2"));

        // A null selection deletes every row. Only u2 is left at this point, so the count is 1,
        // and afterwards getUid returns null.
        assertEquals(1, cr.delete(UserContract.Users.getContentUri(), null, null));
        assertNull(UserContract.Users.getUid(cr));
    }
}
