/**
 * Callback that receives a boolean outcome through onResult.
 */
public abstract interface ResultListener
{
  public abstract void onResult(boolean result);
}
