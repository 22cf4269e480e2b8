package com.meldelix.sdk.economy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.Reason;
import com.meldelix.sdk.economy.util.SignatureGenerator;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The economy part: its rules, and its jobs as the Game start runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class EconomyTest {

    @Test
    public void signatureIsLowerCaseHmacSha256OfTheMessage() {
        // RFC 4231, test case 2.
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
                SignatureGenerator.generate("what do ya want for nothing?", "Jefe"));
    }

    @Test
    public void playerMessageReadFromJsonIsWrittenBackTheSame() throws Exception {
        JSONObject grant = new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.GRANT_CURRENCY, "coins", 50, 0).toJsonObject();
        JSONObject json = new JSONObject()
                .put("code", "msg-1").put("type", 2).put("date", "2011-12-20T21:15:55Z")
                .put("senderSnid", 22).put("senderZid", "1001")
                .put("title", "Gift").put("message", "From a friend")
                .put("acknowledged", false).put("economyDigest", "digest")
                .put("currencyAdjustments", new JSONArray().put(grant)).put("goodAdjustments", new JSONArray());

        PlayerMessage message = PlayerMessage.fromJsonObject(json);
        assertEquals(PlayerMessage.PlayerMessageType.values()[1], message.getType());
        assertEquals(Economy.Snid.GWF, message.getSenderSnid());
        assertEquals(Arrays.asList(AccountAdjustmentRecord.fromJsonObject(grant)), message.getCurrencyAdjustments());

        PlayerMessage again = PlayerMessage.fromJsonString(message.toJsonString());
        JSONObject written = new JSONObject(again.toJsonString());
        assertEquals(2, written.getInt("type"));
        assertEquals("2011-12-20T21:15:55Z", written.getString("date"));
        assertEquals("22", written.getString("senderSnid"));
        assertEquals(json.getJSONArray("currencyAdjustments").toString(), written.getJSONArray("currencyAdjustments").toString());
        assertEquals("digest", written.getString("economyDigest"));
    }

    @Test
    public void reasonJoinsValidReasonsWithSlashes() {
        Reason reason = new Reason().addReason("level").addReason("bad reason").addReason("a/b").addReason("bonus");
        assertEquals("level/bonus", reason.buildReasonString());
    }

    @Test
    public void isoDatesRoundTripInUtcAndBadTextGivesNull() {
        Date date = new Date(1324415755000L);
        assertEquals("2011-12-20T21:15:55Z", DateUtils.dateToISO8601(date));
        assertEquals(date, DateUtils.dateFromISO8601("2011-12-20T21:15:55Z"));
        assertNull(DateUtils.dateFromISO8601("20 December 2011"));
        assertNull(DateUtils.dateFromISO8601(null));
    }
}
