// Stand-in for the kd.bos host platform: system parameter service.
package kd.bos.param.service;

public interface IParameterHelperService {

    // The org under which application-wide parameters are stored.
    long getParamRootOrgId();
}
