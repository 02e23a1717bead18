package com.vivo.unionsdk.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.vivo.unionsdk.SdkTestBase;
import com.vivo.unionsdk.open.VivoPayInfo;

import org.junit.Test;

import java.util.Map;

public class ReportJobTest extends SdkTestBase {

    @Test
    public void payReportArrivesAndItsOutcomeIsReported() throws Exception {
        DataReporter.reportInit(app);
        DataReporter.reportPay(app, new VivoPayInfo("app-1", "trans-1", "cp-1"));
        await(() -> server.events("9043").size() == 1);
        Map<String, String> pay = server.received("/ops/payReport").get(0);
        assertEquals("app-1", pay.get("appid"));
        assertEquals("trans-1", pay.get("orderNumber"));
        assertEquals("cp-1", pay.get("cpOrderNumber"));
        assertEquals("4.8.2.0", pay.get("sdkversion"));
        // custom2 is 1 because the complete request was accepted.
        assertEquals("1", server.events("9043").get(0).get("custom2"));
        assertEquals(app.getPackageName(), server.events("9043").get(0).get("packageName"));
    }

    @Test
    public void payWithoutOrderNumberIsRefused() throws Exception {
        DataReporter.reportPay(app, new VivoPayInfo("app-1", "", null));
        await(() -> server.events("9043").size() == 1);
        // The empty order number is left out of the form, and with no cpOrderNumber either the
        // request is refused, so custom2 is 0.
        assertFalse(server.received("/ops/payReport").get(0).containsKey("orderNumber"));
        assertEquals("0", server.events("9043").get(0).get("custom2"));
    }

    @Test
    public void eventsArriveWithTheirFieldsAndEmptyOnesAreNotSent() throws Exception {
        // Only 501 and 502 should reach /ops/report; the sleep lets a late report appear before
        // the count of 2 is checked.
        DataReporter.reportEvent(null, "500", "lost");
        DataReporter.reportEvent(app, "", "lost");
        DataReporter.reportEvent(app, "501", "first", "second", "third");
        DataReporter.reportSimpleEvent(app, "502");
        await(() -> server.events("501").size() == 1 && server.events("502").size() == 1);
        Map<String, String> event = server.events("501").get(0);
        assertEquals("first", event.get("custom1"));
        assertEquals("second", event.get("custom2"));
        assertEquals("third", event.get("custom3"));
        assertEquals(app.getPackageName(), event.get("packageName"));
        // reportSimpleEvent sends no custom fields.
        assertFalse(server.events("502").get(0).containsKey("custom1"));
        Thread.sleep(200);
        assertEquals(2, server.received("/ops/report").size());
    }
}
