/*
 * Offers one Java Sound mixer that gives each request a new silent Clip or SourceDataLine. A clip
 * advances its frame count by the clock on its own daemon thread and sends STOP at the end, and a
 * source line's write sleeps for the audio's play time.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound card, which these machines lack: one Java Sound mixer whose clips and
 * source lines take audio and consume it silently at its real rate, so that players start, run
 * for the length of their sound, end and loop.
 */
public final class SilentMixerProvider extends MixerProvider
{
	private static final Mixer.Info INFO = new Mixer.Info("Silent", "stubs", "A mixer that plays nothing aloud", "1") {};
	private static final AudioFormat ANY = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false);
	private static final Line.Info[] SOURCES = {new DataLine.Info(Clip.class, ANY), new DataLine.Info(SourceDataLine.class, ANY)};
	private static final SilentMixer MIXER = new SilentMixer();

	@Override
	public Mixer.Info[] getMixerInfo()
	{
		return new Mixer.Info[]{INFO};
	}

	@Override
	public Mixer getMixer(Mixer.Info info)
	{
		if(info != null && info != INFO)
		{
			throw new IllegalArgumentException(info.toString());
		}

		return MIXER;
	}

	/** The parts every line shares: open state, listeners and events. */
	private abstract static class SilentLine implements Line
	{
		private final List<LineListener> listeners = new ArrayList<>();
		volatile boolean open;

		void send(LineEvent.Type type, long position)
		{
			for(LineListener listener : new ArrayList<>(this.listeners))
			{
				listener.update(new LineEvent(this, type, position));
			}
		}

		@Override
		public void open()
		{
			this.open = true;
			this.send(LineEvent.Type.OPEN, 0);
		}

		@Override
		public void close()
		{
			this.open = false;
			this.send(LineEvent.Type.CLOSE, 0);
		}

		@Override
		public boolean isOpen()
		{
			return this.open;
		}

		@Override
		public Control[] getControls()
		{
			return new Control[0];
		}

		@Override
		public boolean isControlSupported(Control.Type type)
		{
			return false;
		}

		@Override
		public Control getControl(Control.Type type)
		{
			throw new IllegalArgumentException(type.toString());
		}

		@Override
		public void addLineListener(LineListener listener)
		{
			this.listeners.add(listener);
		}

		@Override
		public void removeLineListener(LineListener listener)
		{
			this.listeners.remove(listener);
		}
	}

	private static final class SilentMixer extends SilentLine implements Mixer
	{
		@Override
		public Mixer.Info getMixerInfo()
		{
			return INFO;
		}

		@Override
		public Line.Info getLineInfo()
		{
			return new Line.Info(Mixer.class);
		}

		@Override
		public Line.Info[] getSourceLineInfo()
		{
			return SOURCES;
		}

		@Override
		public Line.Info[] getTargetLineInfo()
		{
			return new Line.Info[0];
		}

		@Override
		public Line.Info[] getSourceLineInfo(Line.Info info)
		{
			return this.isLineSupported(info) ? new Line.Info[]{info} : new Line.Info[0];
		}

		@Override
		public Line.Info[] getTargetLineInfo(Line.Info info)
		{
			return new Line.Info[0];
		}

		@Override
		public boolean isLineSupported(Line.Info info)
		{
			return info.getLineClass() == Clip.class || info.getLineClass() == SourceDataLine.class;
		}

		@Override
		public Line getLine(Line.Info info)
		{
			if(info.getLineClass() == Clip.class)
			{
				return new SilentClip();
			}

			if(info.getLineClass() == SourceDataLine.class)
			{
				return new SilentSourceLine();
			}

			throw new IllegalArgumentException(info.toString());
		}

		@Override
		public int getMaxLines(Line.Info info)
		{
			return AudioSystem.NOT_SPECIFIED;
		}

		@Override
		public Line[] getSourceLines()
		{
			return new Line[0];
		}

		@Override
		public Line[] getTargetLines()
		{
			return new Line[0];
		}

		@Override
		public void synchronize(Line[] lines, boolean maintainSync)
		{
			throw new IllegalArgumentException("no synchronization");
		}

		@Override
		public void unsynchronize(Line[] lines)
		{
		}

		@Override
		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync)
		{
			return false;
		}
	}

	/** The parts of a data line: its format and the frames it has consumed. */
	private abstract static class SilentDataLine extends SilentLine implements DataLine
	{
		AudioFormat format = ANY;
		volatile long frames;
		volatile boolean running;

		long microseconds(long frameCount)
		{
			return (long)(frameCount * 1000000L / this.format.getFrameRate());
		}

		@Override
		public Line.Info getLineInfo()
		{
			return new DataLine.Info(this.getClass().getInterfaces()[0], this.format);
		}

		@Override
		public AudioFormat getFormat()
		{
			return this.format;
		}

		@Override
		public boolean isRunning()
		{
			return this.running;
		}

		@Override
		public boolean isActive()
		{
			return this.running;
		}

		@Override
		public int getFramePosition()
		{
			return (int)this.frames;
		}

		@Override
		public long getLongFramePosition()
		{
			return this.frames;
		}

		@Override
		public long getMicrosecondPosition()
		{
			return this.microseconds(this.frames);
		}

		@Override
		public float getLevel()
		{
			return AudioSystem.NOT_SPECIFIED;
		}

		/**
		 * drain returns at once, whereas a real line blocks until queued audio has played. Here
		 * write has already waited that long.
		 */
		@Override
		public void drain()
		{
		}

		@Override
		public void flush()
		{
		}
	}

	/** A clip that counts its frames through in real time on its own thread. */
	private static final class SilentClip extends SilentDataLine implements Clip
	{
		private int length;
		private int loops;
		private Thread player;

		@Override
		public void open(AudioInputStream stream) throws IOException
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for(int count; (count = stream.read(buffer)) != -1; )
			{
				bytes.write(buffer, 0, count);
			}

			this.open(stream.getFormat(), bytes.toByteArray(), 0, bytes.size());
		}

		@Override
		public void open(AudioFormat format, byte[] data, int offset, int bufferSize)
		{
			this.format = format;
			this.length = bufferSize / Math.max(1, format.getFrameSize());
			this.frames = 0;
			this.open();
		}

		@Override
		public synchronized void start()
		{
			if(this.running || !this.open)
			{
				return;
			}

			this.running = true;
			this.send(LineEvent.Type.START, this.frames);
			this.player = new Thread(this::play, "silent clip");
			this.player.setDaemon(true);
			this.player.start();
		}

		private void play()
		{
			long start = System.nanoTime() / 1000 - this.microseconds(this.frames);
			while(this.running)
			{
				long played = (long)((System.nanoTime() / 1000 - start) * this.format.getFrameRate() / 1000000L);
				if(played >= this.length)
				{
					if(this.loops == 0)
					{
						this.frames = this.length;
						break;
					}

					this.loops = this.loops == LOOP_CONTINUOUSLY ? this.loops : this.loops - 1;
					start += this.microseconds(this.length);
					continue;
				}

				this.frames = played;
				try
				{
					Thread.sleep(5);
				}
				catch(InterruptedException stopped)
				{
					return;
				}
			}

			synchronized(this)
			{
				if(this.running && Thread.currentThread() == this.player)
				{
					this.running = false;
					this.send(LineEvent.Type.STOP, this.frames);
				}
			}
		}

		@Override
		public synchronized void stop()
		{
			if(this.running)
			{
				this.running = false;
				this.player.interrupt();
				this.send(LineEvent.Type.STOP, this.frames);
			}
		}

		@Override
		public void close()
		{
			this.stop();
			super.close();
		}

		@Override
		public int getFrameLength()
		{
			return this.length;
		}

		@Override
		public long getMicrosecondLength()
		{
			return this.microseconds(this.length);
		}

		@Override
		public void setFramePosition(int frame)
		{
			this.frames = Math.max(0, Math.min(frame, this.length));
		}

		@Override
		public void setMicrosecondPosition(long microseconds)
		{
			this.setFramePosition((int)(microseconds * this.format.getFrameRate() / 1000000L));
		}

		/**
		 * Loop points are ignored, so loops always cover the whole clip, whereas a real Clip
		 * repeats only between the points set.
		 */
		@Override
		public void setLoopPoints(int start, int end)
		{
		}

		@Override
		public void loop(int count)
		{
			this.loops = count;
			this.start();
		}

		@Override
		public int getBufferSize()
		{
			return this.length * this.format.getFrameSize();
		}

		@Override
		public int available()
		{
			return 0;
		}
	}

	/** A source line whose writes take as long as their audio would play. */
	private static final class SilentSourceLine extends SilentDataLine implements SourceDataLine
	{
		private int bufferSize = 4096;

		@Override
		public void open(AudioFormat format, int bufferSize)
		{
			this.format = format;
			this.bufferSize = bufferSize > 0 ? bufferSize : this.bufferSize;
			this.open();
		}

		@Override
		public void open(AudioFormat format)
		{
			this.open(format, AudioSystem.NOT_SPECIFIED);
		}

		/**
		 * Blocks for the whole play time of every write, even when not started, whereas a real
		 * line blocks only while its buffer is full.
		 */
		@Override
		public int write(byte[] data, int offset, int length)
		{
			int count = length / this.format.getFrameSize();
			try
			{
				Thread.sleep(this.microseconds(count) / 1000);
			}
			catch(InterruptedException interrupted)
			{
				Thread.currentThread().interrupt();
			}

			this.frames += count;
			return length;
		}

		@Override
		public void start()
		{
			this.running = true;
			this.send(LineEvent.Type.START, this.frames);
		}

		@Override
		public void stop()
		{
			this.running = false;
			this.send(LineEvent.Type.STOP, this.frames);
		}

		@Override
		public int getBufferSize()
		{
			return this.bufferSize;
		}

		/**
		 * Always the full buffer size, whereas a real line reports how many bytes can be written
		 * without blocking.
		 */
		@Override
		public int available()
		{
			return this.bufferSize;
		}
	}
}
