/*
 * Keeps a busy flag that is true while Swing reports the menu bar inside the active menu
 * selection, and passes each change on to the GUI.
 */
package hal8999.j80.util;

import hal8999.j80.j80GUI;

import javax.swing.JMenuBar;

	public final class JMenuBar80 extends JMenuBar {

		private j80GUI gui;
		private boolean busy = false;

		public JMenuBar80(j80GUI gui){
			this.gui = gui;
		}

		public boolean isBusy(){
			return busy;
		}

		@Override
		public void menuSelectionChanged(boolean isIncluded){
			busy = isIncluded;
			gui.menuSelectionChanged(isIncluded);
		}
	}
