// Stand-in for the it.unisa timestamping library (no registry serves it): a timestamp certificate of one or several authorities.
package it.unisa.sta;

import java.io.Serializable;

public interface TimestampCertificate extends Serializable {
}
