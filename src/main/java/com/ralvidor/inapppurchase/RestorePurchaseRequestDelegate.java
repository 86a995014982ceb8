package com.ralvidor.inapppurchase;

import com.ralvidor.inapppurchase.googleplayutil.IabHelper;
import com.ralvidor.inapppurchase.googleplayutil.IabResult;
import com.ralvidor.inapppurchase.googleplayutil.Inventory;
import com.ralvidor.inapppurchase.googleplayutil.Purchase;

/**
 * Passes the result of a restore inventory query on to the store manager that issued it.
 */
public class RestorePurchaseRequestDelegate implements IabHelper.QueryInventoryFinishedListener
{
    public RestorePurchaseRequestDelegate(StoreManagerGooglePlay storeManager)
    {
        mStoreManager = storeManager;
    }
    
    // This method will simply proxy any of the responses
    // to the converged store manager that we created which will be fielding
    // all responses.
    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv)
    {
        // Every purchase in the inventory is sent as an array. restoreRequestFinished decides from
        // the result whether the array is used.
        mStoreManager.restoreRequestFinished(result, inv.getAllPurchases().toArray(new Purchase[0]));
    }
    
    StoreManagerGooglePlay mStoreManager = null;
}
