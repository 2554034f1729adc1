/*
 * Binds one audio item to a data lookup so the owner gets each result together with that item.
 */
package com.torvira.song.boruto;

final class Audio264004LookupCallback implements DataLookup.DataCallback
{
	final Audio264004	owner;
	final AudioItem 		audioItem;
	
	Audio264004LookupCallback(
		final Audio264004 owner,
		final AudioItem item
	)
		{this.owner = owner;
		 audioItem = item;
		}
	
	@Override
	public final void onResult(final LookupResult res)
		{owner.handleLookupResult(audioItem, res);}
	
	@Override
	public final void onStatus(final String message, int code)
		{switch(code)
			{case -3:
			 case -1:
					owner.errorMessage = message;
					break;
			 default:
					break;
			}
		}
	}
