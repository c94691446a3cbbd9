/*
 * Runs the library against a local ItemService. It configures the Warden provider and fetches a
 * token, creates one item from form fields and one from a JSON body, then reads back both ids and
 * id 99. Every call passes true as its last argument, as the Warden test does when it expects the
 * bearer token to be sent. A failed lookup is caught and printed, so the loop goes on. The finally
 * block stops the service even when a call throws.
 */
package com.lanvatix.wmrestlib.example;

import com.lanvatix.wmrestlib.authenticator.WardenTokenProvider;
import com.lanvatix.wmrestlib.caller.HttpRestCaller;
import com.lanvatix.wmrestlib.entity.RequestParam;

/**
 * Starts the stand-in item service, fetches a Warden token, posts two items and reads them back,
 * then asks for an item that does not exist.
 */
public class Example {

    public static class Item {
        public int id;
        public String name;
        public int qty;
    }

    public static void main(String[] args) throws Exception {
        // Port 0 picks a free port. The user and password must equal those given to the provider
        // below, because ItemService answers a token post with other Basic credentials with 401.
        ItemService service = new ItemService(0, "demo", "demo-password");
        try {
            WardenTokenProvider provider = WardenTokenProvider.getInstance();
            provider.initializeWardenTokenConfigurations("demo", "demo-password", service.url(), "device-1", "00:11:22:33:44:55");
            provider.refreshWardenToken();

            HttpRestCaller caller = new HttpRestCaller(service.url() + "/items", 5000, 10000);
            RequestParam[] form = {new RequestParam("name", "bolt", "PayloadParam"), new RequestParam("qty", "3", "PayloadParam")};
            Item first = caller.call(form, Item.class, "POST", null, null, 1, 0, true);
            Item second = caller.callWithJsonBody(new RequestParam[0], Item.class, "POST", null, null, 1, 0, null, null, true,
                    "{\"name\":\"nut\",\"qty\":10}");

            for (int id : new int[]{first.id, second.id, 99}) {
                try {
                    // The PathParam id is appended to the base url, giving for example /items/1.
                    // ItemService answers 404 for 99, which has no item, and that failure is
                    // printed by the catch block below.
                    Item item = caller.call(new RequestParam[]{new RequestParam("id", String.valueOf(id), "PathParam")},
                            Item.class, "GET", null, null, 1, 0, true);
                    System.out.println("Item " + item.id + ": " + item.name + ", qty " + item.qty);
                } catch (Exception ex) {
                    System.out.println("Item " + id + " failed: " + ex.getMessage());
                }
            }
        } finally {
            service.stop();
        }
    }
}
