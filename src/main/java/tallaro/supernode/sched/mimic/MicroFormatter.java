package tallaro.supernode.sched.mimic;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * compact log formatter: prints class and method names only when they change.
 */
public class MicroFormatter extends Formatter {
	String lastSourceMethodName=null;
	String lastSourceClassName=null;
	String s;
	@Override
	public String format(LogRecord rec) {
		s="";
		// A header is printed only when the class or method differs from the previous record's;
		// the last names are kept across calls.
		if(!rec.getSourceClassName().equals(lastSourceClassName)) {
			/* start a completely new record */
			s=rec.getSourceClassName().substring(1+rec.getSourceClassName().lastIndexOf('.'));
			lastSourceClassName = rec.getSourceClassName();
			s+="."+rec.getSourceMethodName()+"()\n";
			lastSourceMethodName = rec.getSourceMethodName();
		} else if(!rec.getSourceMethodName().equals(lastSourceMethodName)) {
			s = "    "+rec.getSourceMethodName()+"()\n";
			lastSourceMethodName = rec.getSourceMethodName();
		}
		return s+"\t"+formatMessage(rec)+"\n";
	}

}
