/*
 * Sends painting to a Crtc80 once connect has been called, and uses ordinary JPanel painting
 * before then. Tooltip text for each mouse position comes from the GUI.
 */
package hal8999.j80.util;

import hal8999.j80.j80GUI;
import hal8999.j80.pc80.crtc.Crtc80;

import java.awt.Graphics;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

	public class JPanel80 extends JPanel {

		private j80GUI  gui;
		private Crtc80  crtc;

		public JPanel80(j80GUI gui){
			this.gui = gui;
		}

		public void connect(Crtc80 crtc){
			this.crtc = crtc;
		}

		@Override
		public String getToolTipText(MouseEvent event){
			return gui.getToolTipText(event);
		}

		@Override
		protected final void paintComponent(Graphics g){
			if (crtc == null){
				super.paintComponent(g);
				return;
			}
			crtc.paintComponent(g);
		}
	}
