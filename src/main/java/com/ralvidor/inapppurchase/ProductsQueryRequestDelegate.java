package com.ralvidor.inapppurchase;

import com.ralvidor.inapppurchase.googleplayutil.IabHelper;
import com.ralvidor.inapppurchase.googleplayutil.IabResult;
import com.ralvidor.inapppurchase.googleplayutil.Inventory;
import com.ralvidor.inapppurchase.googleplayutil.Purchase;

import java.util.ArrayList;

/**
 * Simple wrapper to proxy SKU query responses to the store
 * which made the request.
 */
public class ProductsQueryRequestDelegate implements IabHelper.QueryInventoryFinishedListener {
    /**
     * A null array means "all purchases". The IDs are copied into a new list, so later changes to
     * the caller's array have no effect here.
     */
    public ProductsQueryRequestDelegate(StoreManagerGooglePlay storeManager,
                                        String[] productsToQuery)
    {
        mStoreManager = storeManager;
        mProductsToQuery = new ArrayList<String>();
        
        // If a list of products was passed in, store them
        // in the internal member variable. We'll be using
        // this identification data when it comes time to 
        // gather just the purchases the SKUs that we need
        // from the queried inventory.
        if(productsToQuery != null)
        {
            for(String productID : productsToQuery)
            {
                mProductsToQuery.add(productID);
            }
        }
    }
    
    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv)
    {
        // Stays null only when the query failed. On success the list is never null but may be
        // empty.
        ArrayList<Purchase> purchaseDetails = null;
        
        // Determine if the request succeeded or not.
        if(result.isSuccess())
        {
            // If we didn't query for specific products, then we want to gather
            // every purchase in the inventory.
            purchaseDetails = new ArrayList<Purchase>();
            // Only the listed IDs are collected, and a duplicate ID adds the same purchase twice.
            // An empty list collects every purchase in the inventory.
            if(!mProductsToQuery.isEmpty())
            {
                // Loop through the products that we wanted to find purchase information for
                for(String productID : mProductsToQuery)
                {
                    // If that product id has a purchase against it, be sure that the purchase
                    // details are stashed away.
                    if(inv.hasPurchase(productID))
                    {
                        purchaseDetails.add(inv.getPurchase(productID));
                    }
                }
            } else {
                // Gather all purchases in the inventory.
                purchaseDetails.addAll(inv.getAllPurchases());
            }
        }
        
        // Pass the success state. If purchaseDetails is
        // null, then we failed to query for the user's
        // in app purchases.
        mStoreManager.productsQueryFinished(result, purchaseDetails);
    }
    
    /**
     * Returns the internal list itself, not a copy.
     */
    public final ArrayList<String> productsToQuery()
    {
        return mProductsToQuery;
    }
    
    StoreManagerGooglePlay mStoreManager = null;
    ArrayList<String> mProductsToQuery = null;
}
