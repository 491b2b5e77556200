package com.talveren.marketing.util;

import android.os.AsyncTask;

import com.chartboost.sdk.ChartBoost;

/**
 * Reports the ChartBoost install in the background.
 */
public class GenericTaskHandler extends AsyncTask<ChartBoost, Void, Void>
{
  /*
   * (non-Javadoc)
   * @see android.os.AsyncTask#doInBackground(Params[])
   */
  @Override
  protected Void doInBackground(ChartBoost... chartBoosts)
  {
    for(ChartBoost chartBoost : chartBoosts)
    {
      chartBoost.install();
    }
    return null;
  }
}
