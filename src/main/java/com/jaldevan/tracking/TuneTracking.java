/*
 * Reports sessions, purchases, tutorial completion and level progress to the Tune SDK as an
 * ITrackingSDK implementation. init must run first: it configures the SDK from TrackingConfig,
 * stores the user id and measures the first session. The event methods do nothing while the stored
 * id is null, including when init was given a null id.
 */
package com.jaldevan.tracking;

import android.app.Activity;

import com.tune.Tune;
import com.tune.TuneEvent;
import com.tune.TuneEventItem;

import java.util.ArrayList;

public class TuneTracking implements ITrackingSDK
{
  private String m_trackingUserId = null;

  public void init(Activity activity, String trackingUserId, boolean debugMode)
  {
    m_trackingUserId = trackingUserId;
    Tune.init(activity, TrackingConfig.getTuneAdvertiserID(), TrackingConfig.getTuneConversionKey());
    Tune.getInstance().setDebugMode(debugMode);
    Tune.getInstance().setReferralSources(activity);
    Tune.getInstance().setUserId(trackingUserId);
    Tune.getInstance().measureSession();
  }

  /**
   * Measures a session on every resume, in addition to the one measured in init.
   */
  public void resumeSession()
  {
    Tune.getInstance().measureSession();
  }

  /**
   * Pausing needs no Tune call here.
   */
  public void pauseSession() { }

  public void onPurchase(String productId, String currency, float price)
  {
    if (null != m_trackingUserId)
    {
      // The purchase carries a single item, the product id, with revenue and currency attached
      // exactly as given. For example, price 4.99 with currency USD.
      TuneEvent event = new TuneEvent("purchase");
      ArrayList<TuneEventItem> eventItems = new ArrayList<TuneEventItem>();
      eventItems.add(new TuneEventItem(productId));
      event.withEventItems(eventItems);
      event.withRevenue(price);
      event.withCurrencyCode(currency);
      // The stored id is set again before each event, so the event is recorded against this user.
      Tune.getInstance().setUserId(m_trackingUserId);
      Tune.getInstance().measureEvent(event);
    }
  }

  public void onTutorialComplete()
  {
    if (null != m_trackingUserId)
    {
      Tune.getInstance().setUserId(m_trackingUserId);
      Tune.getInstance().measureEvent("tutorial_complete");
    }
  }

  public void onUserProgress(int level)
  {
    if (null != m_trackingUserId)
    {
      Tune.getInstance().setUserId(m_trackingUserId);
      TuneEvent event = new TuneEvent("user_progress");
      // The level is passed to Tune exactly as received, with no range check.
      event.withLevel(level);
      Tune.getInstance().measureEvent(event);
    }
  }
}
