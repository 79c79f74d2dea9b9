/*
 * Describes a purchasable item and keeps all items in the static products table. findById and
 * findByStoreId scan it in order and return the first item whose id or storeId matches through
 * Platform.equalsSafe, or null; products must be set before either is called.
 */
package mojo.iap;

import mojo.Base;
import mojo.Platform;

import proguard.annotation.Keep;

@Keep
public class Product extends Base {
    public static Product[] products;
    public String id;
    public String storeId;
    public String title;
    public String price;
    public byte kind;
    
    public static Product findById(String id) {
        int i = 0;
        Product p;
        do {
            // An empty table returns null without touching any element.
            if (i >= products.length) {
                p = null;
                break;
            }
            Product q = products[i];
            if (Platform.equalsSafe(id, q.id)) {
                p = q;
                break;
            }
            i++;
        } while (true);
        return p;
    }
    
    public static Product findByStoreId(String storeId) {
        int i = 0;
        Product p;
        do {
            if (i >= products.length) {
                p = null;
                break;
            }
            Product q = products[i];
            if (Platform.equalsSafe(storeId, q.storeId)) {
                p = q;
                break;
            }
            i++;
        } while (true);
        return p;
    }
    
    public Product() {
    }
}
