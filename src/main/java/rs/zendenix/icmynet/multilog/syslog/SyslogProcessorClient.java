/*
 * Lets each client report packets taken and dropped, which the sampler job sums over all
 * registered clients.
 */
package rs.zendenix.icmynet.multilog.syslog;

public interface SyslogProcessorClient  {

	PerformanceData getPerformance();
	
	class PerformanceData {
		
		private long taken;
		private long dropped;
		
		public PerformanceData(long taken, long dropped) {
			this.taken = taken;
			this.dropped = dropped;
		}
		
		public long getTaken() {
			return taken;
		}
		
		public long getDropped() {
			return dropped;
		}
		
	}
	
}
