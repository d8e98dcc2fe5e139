/*
 * Shows the code a user enters when buying from a computer, built by passing Shop.getImei to
 * Shop.getLogin, together with the shop address to visit.
 */
package cz.dorvezo.softphone;

import android.os.Bundle;
import android.view.Window;

import cz.dorvezo.shop.Shop;
import cz.dorvezo.util.SoftphoneActivity;

public class BuyWithPCActivity extends SoftphoneActivity
{
	

@Override
protected void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.buy_with_pc);
	
	setTextViewString(R.id.buy_with_pc_code, Shop.getLogin(Shop.getImei()));

	setTextViewString(R.id.buy_with_pc_url, "https://shop.vendor.example/");
}

}
