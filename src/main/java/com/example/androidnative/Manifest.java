package com.example.androidnative;

/**
 * 
 *   Ce fichier est généré automatiquement.
 *   N'effectuez pas de modifications manuelles sur ce fichier.
 *
 */

public final class Manifest { 

	public Manifest() {}

	public static final class permission {

		/**
		 * This value is identical in every Manifest class and names com.veldanix.jellyrun.
		 */
		public static final String C2D_MESSAGE = "com.veldanix.jellyrun.permission.C2D_MESSAGE";

	} 


}
