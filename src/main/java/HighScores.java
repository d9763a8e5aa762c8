/*
 * Keeps an eight-entry table of total times, where lower is better, plus per-level best and last
 * times. Names, times and best times persist as one record in a record store. insertScore places a
 * new time and sets rank, renameCurrent names that entry and saves, and drawTable renders the
 * table with that rank highlighted and announced. The level methods build text from the level
 * times using formatTime.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class HighScores
{

	public final void drawTable(Graphics g, int nArrowX)
	{
		Font headerFont = GameCanvas.m_instance.m_smallFont;
		Font listFont = GameCanvas.m_instance.m_smallFont;
		int totalWidth = GameCanvas.CANVAS_WIDTH;
		int y = headerFont.getHeight() - 2;
		int xScores[] = {
			2, 98, totalWidth - 1
		};
		g.drawImage(GameCanvas.m_instance.m_backgroundImage, 0, 0, 20);
		g.setFont(headerFont);
		g.setColor(0);
		g.fillRect(0, 0, totalWidth, y);
		g.setColor(0xffffff);
		String str = "";
		// blinkTimer grows by 50 per draw. With a rank set, the banner shows in alternate 500-unit
		// spans until 3000, or until 6000 for first place, whose text changes at 3000.
		blinkTimer += 50L;
		long blink = blinkTimer;
		if(rank == 0 && blink < 6000L)
		{
			if(blink / 500L % 2L == 0L)
				if(blink < 3000L)
					str = "FIRST PLACE!";
				else
					str = "NEW CHAMPION";
		} else
		if(rank > 0 && blink < 3000L)
		{
			if(blink / 500L % 2L == 0L)
				str = (new StringBuffer()).append("NEW #").append(rank + 1).append(" SCORE!").toString();
		} else
		{
			str = "HIGH SCORES";
		}
		g.drawString(str, totalWidth / 2, 1, 17);
		g.setColor(0);
		g.setFont(listFont);
		int rowHeight = listFont.getHeight() + 1;
		// The grid spans eight rows of font height plus one, matching the loop below. Column 98
		// separates names from times.
		int gridBottom = 8 * rowHeight + y;
		g.drawLine(0, gridBottom, 0, 0);
		g.drawLine(xScores[1], gridBottom, xScores[1], y);
		g.drawLine(xScores[2], gridBottom, xScores[2], 0);
		int xTime = totalWidth - 39;
		for(int i = 0; i < 8; i++)
		{
			// The row at rank is black and the others grey, so rank -1 highlights none.
			g.setColor(i != rank ? 0x555555 : 0);
			g.drawString(names[i], xScores[0], y + 2, 20);
			g.drawString(formatTime(scores[i]), xTime, y + 2, 17);
			y += g.getFont().getHeight() + 1;
			g.setColor(0);
			g.drawLine(0, y, totalWidth, y);
		}

		g.setFont(headerFont);
		g.setColor(0);
		g.fillRect(0, y, totalWidth + 1, g.getFont().getHeight());
		g.setColor(0xffffff);
		g.drawString(rank != 0 ? "HIGH SCORES" : "NEW CHAMPION", totalWidth / 2, y + 1, 17);
	}

	public final void renameCurrent(String newName)
	{
		if(rank < 0)
		{
			return;
		} else
		{
			// Newlines become spaces and the edges are trimmed, then the table is saved at once.
			names[rank] = newName.replace('\n', ' ').trim();
			save();
			return;
		}
	}

	public final String levelCompleteMessage(int iLevel, long levelScore)
	{
		String message = (new StringBuffer()).append("*LEVEL ").append(GameCanvas.m_instance.m_level.levelIndex + 1).append(" completed\n*Time: ").append(formatTime(levelScore)).toString();
		// Zero means no best time yet, so the first finish sets it silently. A strictly faster
		// time replaces it and adds RECORD BREAKER, otherwise the stored best is shown. Only save
		// persists these values.
		if(bestTimes[iLevel] != 0L)
		{
			if(levelScore < bestTimes[iLevel])
			{
				bestTimes[iLevel] = levelScore;
				message = (new StringBuffer()).append(message).append("\n\nRECORD BREAKER").toString();
			} else
			{
				message = (new StringBuffer()).append(message).append("\n\nFastest time: ").append(formatTime(bestTimes[iLevel])).toString();
			}
		} else
		{
			bestTimes[iLevel] = levelScore;
		}
		levelTimes[iLevel] = levelScore;
		return message;
	}

	public final void clearLevelTimes()
	{
		for(int i = 0; i < GameCanvas.MAX_LEVEL_COUNT; i++)
			levelTimes[i] = 0L;

	}

	public final String buildLevelSummary(int maxLevel)
	{
		String message = "";
		totalTime = 0L;
		for(int i = 0; i < GameCanvas.MAX_LEVEL_COUNT; i++)
		{
			// Levels up to maxLevel get a leading asterisk. Unplayed levels show --:-- and add 0
			// to the total.
			if(i <= maxLevel)
				message = (new StringBuffer()).append(message).append("*").toString();
			message = (new StringBuffer()).append(message).append("LEVEL ").append(i + 1).append(" = ").append(formatTime(levelTimes[i])).append("\n").toString();
			totalTime += levelTimes[i];
		}

		// The total line gets an asterisk only when maxLevel is 3.
		if(maxLevel == 3)
		{
			message = (new StringBuffer()).append(message).append("\n").append("*").toString();
		} else
		{
			message = (new StringBuffer()).append(message).append("\n").toString();
		}
		message = (new StringBuffer()).append(message).append("Total Time: ").append(formatTime(totalTime)).toString();
		return message;
	}

	public HighScores()
	{
		// The arrays must exist before load fills them. rank -1 means there is no new entry.
		names = new String[8];
		scores = new long[8];
		rank = -1;
		bestTimes = new long[GameCanvas.MAX_LEVEL_COUNT];
		levelTimes = new long[GameCanvas.MAX_LEVEL_COUNT];
		blinkTimer = 0L;
		load();
	}

	public final void load()
	{
		// Defaults come first, so a missing store or a failed read keeps the defaults for entries
		// not yet read.
		resetDefaults();
		byte record[] = null;
		RecordStore records = null;
		try
		{
			records = RecordStore.openRecordStore("NLScores", false);
			record = records.getRecord(1);
			ByteArrayInputStream dataStream = new ByteArrayInputStream(record);
			DataInputStream inputStream = new DataInputStream(dataStream);
			if(record != null)
			{
				for(int i = 0; i < 8; i++)
				{
					names[i] = inputStream.readUTF();
					scores[i] = inputStream.readLong();
				}

			}
			for(int i = 0; i < GameCanvas.MAX_LEVEL_COUNT; i++)
				bestTimes[i] = inputStream.readLong();

			inputStream.close();
			records.closeRecordStore();
		}
		catch(Exception exception) { GameCanvas.closeStore(records); }
	}

	public final void save()
	{
		try
		{
			// Deleting the store first makes the new record its only one, with ID 1 as load
			// expects. A missing store is ignored.
			RecordStore.deleteRecordStore("NLScores");
		}
		catch(RecordStoreException e) { }
		RecordStore records = null;
		try
		{
			records = RecordStore.openRecordStore("NLScores", true);
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(outputStream);
			for(int i = 0; i < 8; i++)
			{
				dataStream.writeUTF(names[i]);
				dataStream.writeLong(scores[i]);
			}

			for(int i = 0; i < GameCanvas.MAX_LEVEL_COUNT; i++)
				dataStream.writeLong(bestTimes[i]);

			byte byteArray[] = outputStream.toByteArray();
			records.addRecord(byteArray, 0, byteArray.length);
			dataStream.close();
			records.closeRecordStore();
		}
		catch(Exception exception) { GameCanvas.closeStore(records); }
	}

	public final int insertScore(long value)
	{
		// Walks up from slot 7 while the new time is strictly lower, shifting each slower entry
		// down one and writing the new entry in its place. With the defaults, 31:00 stops at slot
		// 5. Ties don't displace an entry, the result is -1 if slot 7 isn't beaten, and nothing is
		// saved here.
		rank = -1;
		for(int i = 7; value < scores[i];)
		{
			rank = i;
			if(i < 7)
			{
				names[i + 1] = names[i];
				scores[i + 1] = scores[i];
			}
			names[i] = "Player";
			scores[i] = value;
			if(--i < 0)
					break;
		}

		return rank;
	}

	public static String formatTime(long value)
	{
		// Seconds become zero-padded mm:ss, so 75 gives 01:15 and 1320 gives 22:00.
		if(value == 0L)
			return "--:--";
		long minutes = value / 60L;
		long rest = value % 60L;
		return (new StringBuffer()).append(minutes >= 10L ? "" : "0").append(minutes).append(":").append(rest >= 10L ? "" : "0").append(rest).toString();
	}

	private void resetDefaults()
	{
		String playerNames[] = {
			"Alex", "Victor", "Bruce", "Andrew", "David", "John", "Bob", "Smith"
		};
		for(int i = 0; i < 8; i++)
		{
			names[i] = playerNames[i];
			// Default times rise by two minutes per slot, from 22:00 to 36:00, so the table starts
			// sorted.
			scores[i] = (i * 2 + 22) * 60;
		}

		for(int i = 0; i < GameCanvas.MAX_LEVEL_COUNT; i++)
			bestTimes[i] = 0L;

	}

	public String names[];
	public long scores[];
	public int rank;
	public long bestTimes[];
	public long levelTimes[];
	public long totalTime;
	public long blinkTimer;
	
	
}
