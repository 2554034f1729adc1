/*
 * Closes dialog 3 on the owner, then shows the unable_to_get_track_info string as a long toast,
 * using the owner as its context.
 */
package com.torvira.song.boruto;

import android.widget.Toast;

final class Audio264004ToastRunnable implements Runnable
{
	final Audio264004	owner;

	Audio264004ToastRunnable(
		final Audio264004 owner
	)
		{this.owner = owner;
		}
		
	@Override
	public final void run()
		{owner.removeDialog(3);
		 Toast.makeText(owner,
							R.string.unable_to_get_track_info,
							Toast.LENGTH_LONG).show();
		}
	}
