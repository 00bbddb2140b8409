/*
 * Swing window titled Hello with one label, sized 300 by 200 and shown on construction.
 */
package com.example;

import javax.swing.JFrame;
import javax.swing.JLabel;

public class HelloFrame extends JFrame
{
	public HelloFrame() {
		setTitle("Hello");
		add(new JLabel("Hello, web!"));
		setSize(300, 200);
		setVisible(true);
	}
}
