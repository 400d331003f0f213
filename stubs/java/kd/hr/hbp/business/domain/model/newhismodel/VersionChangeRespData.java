package kd.hr.hbp.business.domain.model.newhismodel;

/**
 * Stand-in of the platform: the data type of a history version save's answer.
 */
public class VersionChangeRespData {
}
