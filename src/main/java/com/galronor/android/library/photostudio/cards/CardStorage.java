/*
 * Stores postcards and postal addresses in a SQLite file inside a "cards" folder under the storage
 * root, and keeps each card's front image beside it in a file named by the card's row id. One
 * shared instance is counted by references: the first getInstance opens the database, creating or
 * upgrading the schema, and the matching last close shuts it. A card's state lives in its columns:
 * bundle_id NULL means unfinished, bundle_id set with sent NULL means unsent, and sent set means
 * sent. Each createCard overload inserts an empty row to get an id, writes the image, and deletes
 * the row again if that fails. Setters change the Postcard or Address object and then the matching
 * row.
 */
package com.galronor.android.library.photostudio.cards;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.R;
import com.galronor.android.library.photostudio.img.ImageFactory;
import com.galronor.android.library.photostudio.img.PostcardFactory;
import com.galronor.android.library.photostudio.io.FileUtils;

import java.io.File;
import java.io.InputStream;

public class CardStorage {
    /**
     * Database file name, resolved inside the "cards" directory that also holds the card images.
     */
    private static final String DBFILE = "storage.db";
    /**
     * Schema version written by dbCreate and dbUpgrade; it must equal the version that the
     * fall-through chain in dbUpgrade ends at.
     */
    private static final int DB_VER = 5;

    /**
     * Directory that holds the database and every card image; an image path is this directory plus
     * the card id, for example card 17 maps to "cards/17".
     */
    private File mStorageDir;
    private SQLiteDatabase db = null;

    private static CardStorage instance;
    /**
     * Count of getInstance calls not yet balanced by close; the database is open only while it is
     * above zero.
     */
    private static int numReferences;
    /**
     * Guards instance and numReferences in getInstance and close.
     */
    private static final Object lock = new Object();

    private CardStorage(File storageDir) {
        mStorageDir = storageDir;
    }

    /**
     * Only the call that finds the count at zero builds a new instance and opens the database;
     * later calls return that same object. If opening throws, the count stays at zero, so the next
     * call tries again.
     */
    public static CardStorage getInstance() throws ZException {
        synchronized (lock) {
            if (numReferences == 0) {
                File dir = FileUtils.getStorageRoot();
                dir = new File(dir, "cards");
                // Creates the root and "cards" folders if they are missing; a folder that already
                // exists is left as it is.
                dir.mkdirs();
                File db = new File(dir, DBFILE);

                instance = new CardStorage(dir);
                instance.dbOpen(db);
            }

            numReferences++;
            return instance;
        }
    }

    /**
     * Each getInstance needs exactly one close. The call that brings the count to zero closes the
     * database and ignores any error from that, so the next getInstance builds a fresh instance. A
     * close with no open reference throws IllegalStateException.
     */
    public void close() {
        synchronized (lock) {
            if (numReferences == 0)
                throw new IllegalStateException("All references already closed");

            numReferences--;
            if (numReferences == 0) {
                try {
                    db.close();
                }
                catch (Throwable e) {}
            }
        }
    }

    /**
     * With byLastused, rows come newest lasttime first; addresses never stamped have NULL
     * lasttime, which SQLite sorts after all values in DESC order. Otherwise they are sorted by
     * name. The array is sized from the cursor count, so each row fills one slot.
     */
    public Address[] getAddresses(boolean byLastused) throws ZException {
        try {
            Cursor cursor = db.rawQuery("SELECT id, name, name2, street, city, state, country, code, lasttime FROM addresses ORDER BY " + (byLastused ? "lasttime DESC" : "name ASC"), null);
            Address[] all = new Address[cursor.getCount()];

            int pos = 0;
            while (cursor.moveToNext())
                all[pos++] = new Address(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getLong(8));
            cursor.close();
            return all;
        }
        catch (Throwable e) {
            throw new ZException(R.string.ze_db, e);
        }
    }

    /**
     * The insert leaves lasttime NULL; updateAddrLastTime sets it later.
     */
    private static final String sqlAddrInsert = "INSERT INTO addresses (name, name2, street, city, state, country, code) VALUES (?,?,?,?,?,?,?)";
    /**
     * Shared argument array, overwritten in full on each insert before it is passed to execSQL.
     */
    private static final String[] sqlAddrInsertArgs = new String[7];

    /**
     * An id of 0 marks an address with no row yet, so it is inserted; any other id updates the row
     * with that id.
     */
    public void saveAddress(Address target) throws ZException {
        if (target.id == 0)
            addAddress(target);
        else
            updateAddress(target);
    }

    private void addAddress(Address target) throws ZException {
        try {
            sqlAddrInsertArgs[0] = target.name;
            sqlAddrInsertArgs[1] = target.name2;
            sqlAddrInsertArgs[2] = target.street;
            sqlAddrInsertArgs[3] = target.city;
            sqlAddrInsertArgs[4] = target.state;
            // The cc and zip fields go into the country and code columns, in the order the
            // placeholders appear in sqlAddrInsert.
            sqlAddrInsertArgs[5] = target.cc;
            sqlAddrInsertArgs[6] = target.zip;
            db.execSQL(sqlAddrInsert, sqlAddrInsertArgs);
        }
        catch (Throwable e) {
            throw new ZException(R.string.ze_db, e);
        }
    }

    private static final String sqlAddrUpdate = "UPDATE addresses SET name=?, name2=?, street=?, city=?, state=?, country=?, code=? WHERE id = ?";
    private static final Object[] sqlAddrUpdateArgs = new Object[8];

    /**
     * Rewrites all editable columns but leaves lasttime as it was; the id is bound last, to the
     * WHERE placeholder.
     */
    private void updateAddress(Address target) throws ZException {
        try {
            sqlAddrUpdateArgs[0] = target.name;
            sqlAddrUpdateArgs[1] = target.name2;
            sqlAddrUpdateArgs[2] = target.street;
            sqlAddrUpdateArgs[3] = target.city;
            sqlAddrUpdateArgs[4] = target.state;
            sqlAddrUpdateArgs[5] = target.cc;
            sqlAddrUpdateArgs[6] = target.zip;
            sqlAddrUpdateArgs[7] = target.id;
            db.execSQL(sqlAddrUpdate, sqlAddrUpdateArgs);
        }
        catch (Throwable e) {
            throw new ZException(R.string.ze_db, e);
        }
    }

    /**
     * Only the addresses row is removed; any recipients rows that point to it stay.
     */
    public void deleteAddress(Address target) throws ZException {
        try {
            db.execSQL("DELETE FROM addresses WHERE id=?", new Object[] {target.id});
        }
        catch (Throwable e) {
            throw new ZException(R.string.ze_db, e);
        }
    }

    private static final String sqlAddrUpdateTime = "UPDATE addresses SET lasttime=? WHERE id = ?";
    private static final Object[] sqlAddrUpdateTimeArgs = new Object[2];

    /**
     * Stamps the row with the current time in epoch milliseconds, which moves this address to the
     * front of getAddresses(true).
     */
    public void updateAddrLastTime(Address target) throws ZException {
        try {
            sqlAddrUpdateTimeArgs[0] = System.currentTimeMillis();
            sqlAddrUpdateTimeArgs[1] = target.id;
            db.execSQL(sqlAddrUpdateTime, sqlAddrUpdateTimeArgs);
        }
        catch (Throwable e) {
            throw new ZException(R.string.ze_db, e);
        }
    }

    /**
     * Cards that setBundle has assigned a bundle to but that have no sent time yet; there is no
     * ORDER BY, so the order is whatever SQLite returns.
     */
    public Postcard[] getUnsentCards() throws ZException {
        return getCards("WHERE sent IS NULL AND bundle_id IS NOT NULL");
    }

    /**
     * Cards that setSentTime has stamped, newest first.
     */
    public Postcard[] getSentCards() throws ZException {
        return getCards("WHERE sent IS NOT NULL ORDER BY sent DESC");
    }

    /**
     * The where text is appended as given, so callers pass fixed clauses. Each card gets one extra
     * query that loads its recipients.
     */
    private Postcard[] getCards(String where) throws ZException {
        String query = "SELECT id, text, font, order_id, order_sku, order_token, sent, error, template, paid, bundle_id FROM postcards " + where;
        try {
            Cursor cursor = db.rawQuery(query, null);
            Postcard[] all = new Postcard[cursor.getCount()];

            int pos = 0;
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                // The image path is not stored in the table; it is rebuilt from the id.
                File f = new File(mStorageDir, Long.toString(id));
                // The constructor receives paid (column 9) before template (column 8), and null
                // for the slot between font and order_id.
                Postcard card = new Postcard(id, f.getAbsolutePath(), cursor.getString(1), cursor.getString(2), null, cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getLong(6), cursor.getString(7), cursor.getString(9), cursor.getString(8), cursor.getString(10));

                // Because of the LEFT JOIN, a recipients row whose address no longer exists still
                // gives an entry, with every address column NULL.
                Cursor query2 = db.rawQuery("SELECT addresses.id, addresses.name, addresses.name2, addresses.street, addresses.city, addresses.state, addresses.country, addresses.code, addresses.lasttime FROM recipients LEFT JOIN addresses ON recipients.address = addresses.id WHERE recipients.postcard = " + card.id, null);
                card.addresses = new Address[query2.getCount()];

                int apos = 0;
                while (query2.moveToNext()) {
                    Address addr = new Address(query2.getInt(0), query2.getString(1), query2.getString(2), query2.getString(3), query2.getString(4), query2.getString(5), query2.getString(6), query2.getString(7), query2.getLong(8));
                    card.addresses[apos++] = addr;
                }
                query2.close();

                all[pos++] = card;
            }

            cursor.close();
            return all;
        }
        catch (Throwable e) {
            throw new ZException(R.string.ze_db, e);
        }
    }

    /**
     * Cards that setBundle has not yet reached; only text, font and template are loaded, and the
     * order, sent, error, paid and bundle slots are null or 0.
     */
    public Postcard[] getUnfinishedCards() throws ZException {
        String query = "SELECT id, text, font, template FROM postcards WHERE bundle_id IS NULL";
        try {
            Cursor cursor = db.rawQuery(query, null);
            Postcard[] all = new Postcard[cursor.getCount()];

            int pos = 0;
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                File f = new File(mStorageDir, Long.toString(id));
                all[pos++] = new Postcard(id, f.getAbsolutePath(), cursor.getString(1), cursor.getString(2), null, null, null, null, 0, null, null, cursor.getString(3), null);
            }

            cursor.close();
            return all;
        }
        catch (Throwable e) {
            throw new ZException(R.string.ze_db, e);
        }
    }

    /**
     * Makes a new card from an existing one by copying its image file and template id; text, font,
     * recipients and order data are not copied.
     */
    public Postcard createCard(Postcard template) throws ZException {
        long rowId;
        try {
            // insert with empty values just to get the row
            ContentValues dummy = null;
            // SQLite cannot insert a row with no columns, so when the values are null Android
            // inserts NULL into the column named here, "text", which yields a row whose only set
            // value is its generated id.
            rowId = db.insert("postcards", "text", dummy);
        }
        catch (Throwable e) {
            throw new ZException(R.string.ze_db, e);
        }

        int newId = (int) rowId; // insert returns -1 on error
        if (newId < 0)
            throw new ZException(R.string.ze_db);
        Postcard result = new Postcard(newId);

        Postcard out;
        try {
            // The copy reads the source card's image file by its id and writes a new file named by
            // the new id, for example "12" copied to "17".
            File dst = new File(mStorageDir, Long.toString(result.id));

            File src = new File(mStorageDir, Long.toString(template.id));
            FileUtils.copyFileContents(src, dst);
            result.imagePath = dst.getAbsolutePath();
            if (template.imageTemplateId != null)
                setTemplateId(result, template.imageTemplateId);
            out = result;
        }
        catch (ZException e) {
            // try to remove card
            try {
                db.execSQL("DELETE from postcards WHERE id=?", new Object[] {newId});
            }
            catch (Throwable e2) {
                throw new ZException(R.string.ze_db, e2);
            }
            // now the card is not in the database, return back the original exception
            throw e;
        }

        return out;
    }

    /**
     * Renders a new front from the photo and frame through setCardFront; if rendering or saving
     * throws ZException, the fresh row is deleted again.
     */
    public Postcard createCard(Bitmap original, CardFrames.CardFrame frame) throws ZException {
        long rowId;
        try {
            // insert with empty values just to get the row
            ContentValues dummy = null;
            rowId = db.insert("postcards", "text", dummy);
        }
        catch (Throwable e) {
            throw new ZException(R.string.ze_db, e);
        }

        int newId = (int) rowId; // insert returns -1 on error
        if (newId < 0)
            throw new ZException(R.string.ze_db);
        Postcard result = new Postcard(newId);

        try {
            setCardFront(result, original, frame);
        }
        catch (ZException e) {
            // try to remove card
            try {
                db.execSQL("DELETE from postcards WHERE id=?", new Object[] {newId});
            }
            catch (Throwable e2) {
                throw new ZException(R.string.ze_db, e2);
            }
            // now the card is not in the database, return back the original exception
            throw e;
        }

        return result;
    }

    /**
     * Copies the chosen template's image into the new card's file and records its template id; on
     * ZException the fresh row is deleted again.
     */
    public Postcard createCard(Templates.Template template) throws ZException {
        long rowId;
        try {
            // insert with empty values just to get the row
            ContentValues dummy = null;
            rowId = db.insert("postcards", "text", dummy);
        }
        catch (Throwable e) {
            throw new ZException(R.string.ze_db, e);
        }

        int newId = (int) rowId; // insert returns -1 on error
        if (newId < 0)
            throw new ZException(R.string.ze_db);
        Postcard result = new Postcard(newId);

        try {
            setTemplate(result, template);
        }
        catch (ZException e) {
            // try to remove card
            try {
                db.execSQL("DELETE from postcards WHERE id=?", new Object[] {newId});
            }
            catch (Throwable e2) {
                throw new ZException(R.string.ze_db, e2);
            }
            // now the card is not in the database, return back the original exception
            throw e;
        }

        return result;
    }

    /**
     * The card row is deleted first, then the image file, whose delete result is ignored, then the
     * recipient mappings. If the first statement fails, nothing else is touched. The addresses
     * themselves stay.
     */
    public void deleteCard(Postcard target) throws ZException {
        try {
            Object[] id = new Object[]{target.id};
            db.execSQL("DELETE FROM postcards WHERE id=?", id);
            File imgFile = new File(mStorageDir, Long.toString(target.id));
            imgFile.delete();
            db.execSQL("DELETE FROM recipients WHERE postcard=?", id);
        }
        catch (Throwable e) {
            throw new ZException(R.string.ze_db, e);
        }
    }

    /**
     * Composes the front, saves it as JPEG at quality 90 over any earlier image of this card, and
     * sets imagePath only once the save has returned.
     */
    public void setCardFront(Postcard card, Bitmap original, CardFrames.CardFrame frame) throws ZException {
        Bitmap front = PostcardFactory.createPostcard(original, frame);
        File out = new File(mStorageDir, Long.toString(card.id));
        ImageFactory.save(front, out.getAbsolutePath(), Bitmap.CompressFormat.JPEG, 90);

        card.imagePath = out.getAbsolutePath();
    }

    /**
     * The template's stream is copied into the card's image file, and any failure there becomes an
     * I/O ZException. Only after that is the template id written, which can fail with a database
     * error.
     */
    public void setTemplate(Postcard card, Templates.Template template) throws ZException {
        try {
            // copy selected template to controlled location
            InputStream templateStream = template.getStream(Globals.res);
            File dst = new File(mStorageDir, Long.toString(card.id));
            card.imagePath = dst.getAbsolutePath();
            FileUtils.copyFileContents(templateStream, dst);
        }
        catch (Exception e) {
            throw new ZException(R.string.ze_io, e);
        }

        setTemplateId(card, template.templateId);
    }

    private static final String sqlCardSetTemplate = "UPDATE postcards SET template=? WHERE id = ?";
    private static final Object[] sqlCardSetTemplateArgs = new Object[2];

    /**
     * The object field changes before the database write, so if the write fails the object and the
     * row differ.
     */
    private void setTemplateId(Postcard card, String templateId) throws ZException {
        card.imageTemplateId = templateId;

        try {
            // update database row with template id
            sqlCardSetTemplateArgs[0] = card.imageTemplateId;
            sqlCardSetTemplateArgs[1] = card.id;
            db.execSQL(sqlCardSetTemplate, sqlCardSetTemplateArgs);
        }
        catch (Throwable e) {
            throw new ZException(R.string.ze_db, e);
        }
    }

    private static final String sqlCardSetText = "UPDATE postcards SET text=?, font=? WHERE id = ?";
    private static final Object[] sqlCardSetTextArgs = new Object[3];

    /**
     * Text and font are written together. The object takes the new values even if the update then
     * fails.
     */
    public void setCardText(Postcard card, String text, String font) throws ZException {
        card.text = text;
        card.font = font;

        try {
            sqlCardSetTextArgs[0] = text;
            sqlCardSetTextArgs[1] = font;
            sqlCardSetTextArgs[2] = card.id;
            db.execSQL(sqlCardSetText, sqlCardSetTextArgs);
        }
        catch (Throwable e) {
            throw new ZException(R.string.ze_db, e);
        }
    }

    private static final String sqlCardSetRecipients = "INSERT INTO recipients (postcard, address) VALUES (?,?)";
    private static final Object[] sqlCardSetRecipientsArgs = new Object[2];

    /**
     * Setting bundle_id moves the card out of getUnfinishedCards and into getUnsentCards. With an
     * empty targets array, only the old mappings are cleared and the bundle is set. For example,
     * targets with ids 3 and 5 give rows (card, 3) and (card, 5). A repeated address breaks the
     * recipients primary key, so the insert fails, the mappings are removed and ZException is
     * thrown.
     */
    public void setBundle(Postcard card, Address[] targets, String bundleId) throws ZException {
        card.addresses = targets;
        card.bundleId = bundleId;

        // Map postcard to given addresses in database. This can be called multiple times, each time resetting
        // previous mappings.
        // getCards will later select addresses via the mapping
        try {
            db.execSQL("DELETE FROM recipients WHERE postcard=?", new Object[] {card.id});
        }
        catch (Throwable ignore) {
        }

        for (Address target : targets) {
            try {
                sqlCardSetRecipientsArgs[0] = card.id;
                sqlCardSetRecipientsArgs[1] = target.id;
                db.execSQL(sqlCardSetRecipients, sqlCardSetRecipientsArgs);
            }
            catch (Throwable e) {
                // something went wrong, make sure there are no partial mappings lying around
                try {
                    db.execSQL("DELETE FROM recipients WHERE postcard=?", new Object[] {card.id});
                }
                catch (Throwable ignore) {
                }
                throw new ZException(R.string.ze_db, e);
            }
        }

        // set bundle
        try {
            // If this update fails, bundle_id stays as it was in the database, but card.bundleId
            // and card.addresses already hold the new values.
            db.execSQL("UPDATE postcards SET bundle_id=? WHERE id=?", new Object[] {card.bundleId, card.id});
        }
        catch (Throwable e) {
            // something went wrong, make sure there are no partial mappings lying around
            try {
                db.execSQL("DELETE FROM recipients WHERE postcard=?", new Object[] {card.id});
            }
            catch (Throwable ignore) {
            }
            throw new ZException(R.string.ze_db, e);

        }
    }

    private static final String sqlCardSetOrder = "UPDATE postcards SET order_id=?, order_sku=?, order_token=?, paid=? WHERE id = ?";
    private static final Object[] sqlCardSetOrderArgs = new Object[5];

    /**
     * Writes order id, sku, purchase token and paid status in one update; bundle_id and sent are
     * left untouched.
     */
    public void setPurchaseInfo(Postcard card, String orderId, String sku, String purchaseToken, String paid) throws ZException {
        card.orderId = orderId;
        card.sku = sku;
        card.purchaseToken = purchaseToken;
        card.paid = paid;

        try {
            sqlCardSetOrderArgs[0] = card.orderId;
            sqlCardSetOrderArgs[1] = card.sku;
            sqlCardSetOrderArgs[2] = card.purchaseToken;
            sqlCardSetOrderArgs[3] = card.paid;
            sqlCardSetOrderArgs[4] = card.id;
            db.execSQL(sqlCardSetOrder, sqlCardSetOrderArgs);
        }
        catch (Throwable e) {
            throw new ZException(R.string.ze_db, e);
        }
    }

    private static final String sqlCardSetSent = "UPDATE postcards SET error=NULL, sent=? WHERE id = ?";
    private static final Object[] sqlCardSetSentArgs = new Object[2];

    /**
     * Clears any earlier error together with setting sent, so once the update succeeds the card is
     * listed by getSentCards and no longer by getUnsentCards.
     */
    public void setSentTime(Postcard card, long time) throws ZException {
        card.error = null;
        card.sent = time;

        try {
            sqlCardSetSentArgs[0] = time;
            sqlCardSetSentArgs[1] = card.id;
            db.execSQL(sqlCardSetSent, sqlCardSetSentArgs);
        }
        catch (Throwable e) {
            throw new ZException(R.string.ze_db, e);
        }
    }

    private static final String sqlCardSetError = "UPDATE postcards SET error=? WHERE id = ?";
    private static final Object[] sqlCardSetErrorArgs = new Object[2];

    /**
     * Leaves sent alone, so a card that has an error stays in the unsent list.
     */
    public void setError(Postcard card, String error) throws ZException {
        card.error = error;

        try {
            sqlCardSetErrorArgs[0] = error;
            sqlCardSetErrorArgs[1] = card.id;
            db.execSQL(sqlCardSetError, sqlCardSetErrorArgs);
        }
        catch (Throwable e) {
            throw new ZException(R.string.ze_db, e);
        }
    }

    /**
     * The file is checked before opening because openOrCreateDatabase would create it, and then an
     * existing file could not be told apart from a new one. A new file gets the full schema at
     * DB_VER. An existing file at another version is upgraded. A version dbUpgrade does not handle
     * ends here as a database ZException.
     */
    private void dbOpen(File db) throws ZException {
        try {
            if (db.exists()) {
                this.db = SQLiteDatabase.openOrCreateDatabase(db, null);

                int vers = this.db.getVersion();
                // When the stored version equals DB_VER, no upgrade runs. An upgrade that fails
                // midway is rolled back whole, with the old version.
                if (vers != CardStorage.DB_VER) {
                    this.db.beginTransaction();
                    try {
                        dbUpgrade(vers);
                        this.db.setTransactionSuccessful();
                    } finally {
                        this.db.endTransaction();
                    }
                }
            }
            else {
                this.db = SQLiteDatabase.openOrCreateDatabase(db, null);
                dbCreate();
            }
        }
        catch (Throwable e) {
            throw new ZException(R.string.ze_db, e);
        }
    }

    /**
     * Builds the three tables at the current layout directly, without the upgrade steps. The
     * recipients primary key allows each card and address pair only once. The version is set last.
     */
    private void dbCreate() {
        db.execSQL("CREATE TABLE IF NOT EXISTS addresses (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name TEXT NOT NULL, " +
                "name2 TEXT NOT NULL, " +
                "street TEXT, " +
                "city TEXT NOT NULL, " +
                "state TEXT NOT NULL, " +
                "country TEXT NOT NULL, " +
                "code TEXT NOT NULL, " +
                "lasttime INTEGER" +
                ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS postcards (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "loc_lat INTEGER, " +
                "loc_long INTEGER, " +
                "text TEXT, " +
                "font TEXT, " +
                "recipients INTEGER, " +
                "order_id TEXT, " +
                "order_sku TEXT, " +
                "order_token TEXT, " +
                "sent INTEGER, " +
                "error TEXT, " +
                "template TEXT, " +
                "bundle_id TEXT, " +
                "paid TEXT" +
                ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS recipients (" +
                "postcard INTEGER, " +
                "address INTEGER, " +
                "PRIMARY KEY (postcard, address)" +
                ")");

        db.setVersion(CardStorage.DB_VER);
    }

    /**
     * The cases have no break until case 4, so a stored version runs its own step and every later
     * one. For example, version 2 runs cases 2, 3 and 4 and ends at 5. Version 5 never reaches
     * here, and any other version, such as 0 or 6, throws.
     */
    private void dbUpgrade(int currentVersion) {
        switch (currentVersion) {
            case 1:
                db.execSQL("ALTER TABLE postcards ADD COLUMN error TEXT");
            case 2:
                db.execSQL("ALTER TABLE recipients ADD COLUMN paid TEXT");
            case 3:
                db.execSQL("ALTER TABLE postcards ADD COLUMN template TEXT");
            case 4:
                // cards that already have an order get bundle_id 0
                db.execSQL("ALTER TABLE postcards ADD COLUMN bundle_id TEXT");
                db.execSQL("ALTER TABLE postcards ADD COLUMN paid TEXT");
                // The bundle_id column has TEXT affinity, so the 0 is stored as text. That makes
                // these cards count as bundled, listed as unsent or sent rather than unfinished.
                db.execSQL("UPDATE postcards SET bundle_id=0 WHERE order_id IS NOT NULL");
                break;
            default:
                throw new IllegalStateException("Upgrade not implemented for version " + currentVersion);
        }

        // This runs inside the transaction that dbOpen opened, so the new version is saved only if
        // every ALTER step succeeded.
        db.setVersion(CardStorage.DB_VER);
    }
}
