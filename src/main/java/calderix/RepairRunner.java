/*
 * Runnable that creates a CaldeRix instance and makes it visible.
 */
package calderix;

final class RepairRunner implements Runnable {

  @Override
  public final void run() {
   CaldeRix repair=new CaldeRix();
   repair.setVisible(true);
  }
}
