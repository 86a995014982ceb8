package com.ralvidor.inapppurchase;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.ralvidor.inapppurchase.googleplayutil.IabHelper;
import com.ralvidor.inapppurchase.googleplayutil.IabResult;
import com.ralvidor.inapppurchase.googleplayutil.Purchase;
import com.ralvidor.inapppurchase.googleplayutil.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Provides basic listener functionality for Google Play in-app billing
 * requests and responses.
 */
public class StoreManagerGooglePlay implements IabHelper.OnIabSetupFinishedListener,
                                               IabHelper.OnIabPurchaseFinishedListener,
                                               IabHelper.OnConsumeFinishedListener,
                                               IabHelper.OnConsumeMultiFinishedListener
{
	/**
	 * Setup starts here and finishes asynchronously. onIabSetupFinished does nothing with its
	 * result.
	 */
	public StoreManagerGooglePlay(Activity activity, String publicKey, int purchaseRequestCode)
	{		
	    mPurchaseRequestCode = purchaseRequestCode;
		mPublicKey = publicKey;
		mActivity = activity;
		mIABService = new IabHelper(activity, mPublicKey);
		mIABService.enableDebugLogging(true);
		mIABService.startSetup(this);
		mTransactionsQueue = new ArrayList<Purchase>();
		mConsumptionQueue = new ArrayList<Purchase>();
	}
	
    /**
     * Singleton setter
     */
    public static void setInstance(StoreManagerGooglePlay instance) {
        // Meant to be called once. The assert checks this only when assertions are enabled.
        assert(mInstance == null);
        mInstance = instance;
    }
     
	/**
	 * Singleton getter
	 */
	public static StoreManagerGooglePlay getInstance() {
		return mInstance;
	}
	
	/**
	 * Cleans up after store manager will be getting destructed.
	 */
	public void onDestroy()
	{
		// After this the activity and both queues are null, so the instance must not be used
		// again.
		if(mIABService != null)
		{
			mIABService.dispose();
			mActivity = null;
			
			mConsumptionQueue.clear();
			mConsumptionQueue = null;
			mTransactionsQueue.clear();
			mTransactionsQueue = null;
		}
	}
    
	/**
	 * Update the StoreManager.
	 */
	public void update(){}
    
	/**
	 * Causes the GooglePlay UI pop up and starts a new In-App purchase
	 */
    public void purchase(String productID)
    {
        // Capture which item it is that we're purchasing.
        mCurrentPurchaseSku = productID;
          
        // Display the purchase screen of Google Play.
		mIABService.launchPurchaseFlow(mActivity, mCurrentPurchaseSku, mPurchaseRequestCode, this);
    }
    
    /**
     * Restores purchase data to the application if it is still valid.
     */
    public void restorePurchases()
    {
    	RestorePurchaseRequestDelegate restoreRequest = new RestorePurchaseRequestDelegate(this);
        // false skips fetching SKU details, and null adds no extra SKUs. The delegate routes the
        // result to restoreRequestFinished.
        mIABService.queryInventoryAsync(false, null, restoreRequest);
    }
    
    /**
     * Handles the return from a products query by consuming
     * the purchases it found.
     * 
     * @param result (IabResult)	The result from Google Play. 
     * 		  
     * @param purchasedProducts (ArrayList)	The purchases found by the query. 
     */
    public void productsQueryFinished(IabResult result, ArrayList<Purchase> purchasedProducts)
    {
        // A failed query is dropped here. The list is null only on failure, so consumePurchases
        // never receives null from this path.
        if(result.isSuccess())
		{
			consumePurchases(purchasedProducts);
		}
	}
    
    public void restoreRequestFinished(IabResult result, Purchase[] purchases)
    {
        // Determine what kind of request the response belongs to.
        if(result.isSuccess())
        {    
        	restorePurchasesQuerySuccessful(purchases);
        }
        else
        {
        	// The native side gets the reason mapped by getFailReasonForResponse together with the
        	// raw response and message.
        	restorePurchasesQueryFailed(getFailReasonForResponse(result.getResponse()), result.getResponse(), result.getMessage());
        }
    }
    
    /**
     * Pops all queued up transactions from the purchase processing queue.
     * @return TRUE if the transaction queue was cleared successfully.
     */
    public boolean flushQueuedPurchases()
    {
    	Log.d("StoreManagerGooglePlay", "This is me, writing to the console from the StoreManagerGooglePlay");
    	// The queue is copied and cleared first, because beginPurchaseProcessing adds failures
    	// back into mTransactionsQueue. Iterating the live list would change it during the loop.
    	ArrayList<Purchase> temporaryQueue = new ArrayList<Purchase>(mTransactionsQueue);
    	mTransactionsQueue.clear();
    	
    	for(Purchase purchase : temporaryQueue)
    	{
    		beginPurchaseProcessing(purchase);
    	}
    
    	// Clear the temporary queue of transactions.
    	temporaryQueue.clear();
    	// True only if the native side accepted every purchase in this pass.
    	return mTransactionsQueue.isEmpty();
    }
    
    /** 
     * Removes the passed in purchase from the transaction queue.
     * @param (Purchase) which contains the purchase details
     */
    public void clearQueuedPurchase(Purchase completed)
    {
    	// Removal uses Purchase.equals, and only the first match is removed.
    	mTransactionsQueue.remove(completed);
    }
    
    /**
     * Forwards the activity results from the purchase screen to the IabHelper for processing.
     * @param requestCode (int) the request status
     * @param resultCode (int) the result status
     * @param data (Intent) Carries the purchase information
     * @return the result of the IabHelper's handling
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
    	return mIABService.handleActivityResult(requestCode, resultCode, data);
    }
    
    public void consumePurchase(final Purchase purchase)
    {
        // The purchase is queued before the async consume and is removed again in
        // onConsumeFinished.
        mConsumptionQueue.add(purchase);
        // consumeAsync is always started on the UI thread, whichever thread calls this.
        mActivity.runOnUiThread(new Runnable(){
			public void run() {
				mIABService.consumeAsync(purchase, StoreManagerGooglePlay.this);				
			}
        });
    }
    
    public void consumePurchases(final List<Purchase> purchases)
    {
        mConsumptionQueue.addAll(purchases);
        mActivity.runOnUiThread(new Runnable(){
			public void run() {
				mIABService.consumeAsync(purchases, StoreManagerGooglePlay.this);				
			}
        });
    }
    
    public void beginPurchaseProcessing(Purchase purchase)
    {
        // A false result from native processing keeps the purchase for a retry through
        // flushQueuedPurchases, without asking the store again.
        if(!processTransaction(purchase))
        {
            // If processing the transaction wasn't possible, we will be queuing
            // it up for later handling. This lets us retry as many times as we
            // see fit without asking the store to re-send us information.
            mTransactionsQueue.add(purchase);
            Log.d("StoreManagerGooglePlay", "Queued!");
        }
    }
    
    public static native boolean processTransaction(final Purchase purchase);
	public static native void productsQuerySuccessful(final int responseCode, final SkuDetails[] products);
    public static native void productsQueryFailed(final int errorCode, final int responseCode, final int subResponseCode, final String message);
    public static native void restorePurchasesQuerySuccessful(final Purchase[] activeSubscriptions);
    public static native void restorePurchasesQueryFailed(final int errorCode, final int responseCode, final String message);
    public static native void transactionFailed(final String sku, final int errorCode, final int responseCode, String message);
	
   
    private int mPurchaseRequestCode = 0;
    
    private String mPublicKey = "";
	private Activity mActivity = null;
    private IabHelper mIABService;
    private String mCurrentPurchaseSku = null;
    private ArrayList<Purchase> mTransactionsQueue;
    private static StoreManagerGooglePlay mInstance = null;
    
    // Consume variables & helper functions.
    private ArrayList<Purchase> mConsumptionQueue;
    boolean mIsConsumingPurchase = false;

	public void onIabSetupFinished(IabResult result)
	{	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info)
	{
		Log.d("StoreManagerGooglePlay", "Purchase returned");
		if(result.isSuccess())
		{
			Log.d("StoreManagerGooglePlay", "Result succeeded");
			// Purchase succeeded; consume it so that it can be processed.
			consumePurchase(info);
		}
		else
		{
		    // Special case where there's still an in app purchase that needs
		    // to be handled (item already owned).
		    if(result.getResponse() == 7)
		    {
                Log.d("StoreManagerGooglePlay", "Item wasn't consumed; consuming now.");
                // The info object is null in this particular case fun times. We may need to stash any products 
                // associated with an IAB purchase before a product purchase is ever initiated just in case we
                //run into a case where IAB doesn't provide us with a SKU to begin our search for in app purchases with.
                if(info == null)
                {
                    // With response 7 and no Purchase object, the whole inventory is queried with
                    // SKU details. The result reaches productsQueryFinished, which consumes
                    // everything it finds.
                    ProductsQueryRequestDelegate productsQuery = new ProductsQueryRequestDelegate(this, null);
                    mActivity.runOnUiThread(new Runnable(){
                        public void run() {
                            mIABService.queryInventoryAsync(true, null, productsQuery);                
                        }
                    });
                }
                
                // Now consume the purchase before allowing the user to purchase the item again.
		    }
		    
			// Response 7 also falls through to here, so the native side is told the purchase
			// failed.
			Log.d("StoreManagerGooglePlay", "Result failed");
			Log.d("StoreManagerGooglePlay", result.getMessage());
			// The native failure callback always runs on the GL thread.
			((Cocos2dxActivity) mActivity).runOnGLThread(new Runnable(){
				public void run()
				{
					transactionFailed(null, getFailReasonForResponse(result.getResponse()), result.getResponse(), result.getMessage());
				}
			});
		}
		
		// The current SKU is cleared on success and on failure alike.
		mCurrentPurchaseSku = null;
	}

	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result)
	{
	    // The purchase leaves the queue before the result is checked. Response 6 puts it back
	    // through consumePurchase, and no retry count is kept.
	    if(purchase != null)
	    {
	        // Remove consumed transactions from our queue.
	        mConsumptionQueue.remove(purchase);
    	    
    	    // Check to see if the purchase required to be consumed successfully consumed.
            if(result.isSuccess())
            {
                // Success! Beginning processing of receipt data.
                Log.d("PURCHASE_TAG", "Consumed!");
                beginPurchaseProcessing(purchase);
            }
            else if(result.getResponse() == 6)
            {
                // There was an internal error while trying to consume an item.
                consumePurchase(purchase);
            }
    		else
    		{   
    			// Something went wrong, do we try consuming again, or leave it there?
    			Log.d("PURCHASE_TAG", "Removing from consume queue! Error code: " + String.valueOf(result.getResponse()));
    		}
	    }
		else
		{
		    // Apparently, there were no Purchases passed in! What happened here?
			Log.d("PURCHASE_TAG", "Purchase was null!");
		}
	}

    @Override
    public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results)
    {
        // Iterate through the list of any returned multi-consumption results
		if(purchases != null)
		{
			int currentProduct = 0;
			// Every returned purchase is removed first, and only those failing with response 6 are
			// added back. results is read by the same index as purchases, so both lists must have
			// equal size.
			mConsumptionQueue.removeAll(purchases);
			for(currentProduct = 0; currentProduct < purchases.size(); ++currentProduct)
			{
			    Purchase currentPurchase = purchases.get(currentProduct);
			    IabResult currentResult = results.get(currentProduct);
			    
			    // Looks like we couldn't get this item consumed successfully, let's retry later.	
			    if(currentResult.isFailure())
			    {
				    if(currentResult.getResponse() == 6)
				    {
				    	mConsumptionQueue.add(currentPurchase);
				    }
					else
					{	
						// Something went wrong, do we try consuming again, or leave it there?
						Log.d("PURCHASE_TAG", "Removing from consume queue! Error code: " + String.valueOf(currentResult.getResponse()));
					}
			    }
			}
			
			 if(!mConsumptionQueue.isEmpty())
			 {
				 // The whole queue is submitted again, including entries added by other pending
				 // consume calls. consumePurchases adds them back, so the queue is emptied first.
				 ArrayList<Purchase> retries = new ArrayList<Purchase>(mConsumptionQueue);
				 mConsumptionQueue.clear();
				 consumePurchases(retries);
			 }
		}
		else
		{
			Log.d("StoreManagerGooglePlay", "There were no purchases consumed.");
			// results may be null here, and the loop then does nothing.
			for(int currentProduct = 0; results != null && currentProduct < results.size(); ++currentProduct)
			{
				IabResult currentResult = results.get(currentProduct);
				Log.d("StoreManagerGooglePlay - Result", currentResult.getMessage());
			}
		}
    }
    
    public static final int getFailReasonForResponse(int response)
    {
        // Responses not listed below map to 8. For example, response 1 gives 0, response 6 gives
        // 5, and response 0 gives 8.
        int reason = 8;
        switch(response)
        {
            case 1:
                reason = 0;
                break;
            case 3:
                reason = 4;
                break;
            case 6:
                reason = 5;
                break;
            case 8:
                reason = 1;
                break;
            case 7:
                reason = 7;
                break;
            case 4:
                reason = 6;
                break;
        }
        return reason;
    }
}
