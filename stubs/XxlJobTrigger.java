import com.xxl.job.core.biz.ExecutorBiz;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.biz.model.TriggerParam;
import com.xxl.rpc.remoting.invoker.call.CallType;
import com.xxl.rpc.remoting.invoker.reference.XxlRpcReferenceBean;
import com.xxl.rpc.remoting.invoker.route.LoadBalance;
import com.xxl.rpc.remoting.net.impl.netty_http.client.NettyHttpClient;
import com.xxl.rpc.serialize.impl.HessianSerializer;

/**
 * Stands in for the XXL-JOB admin's trigger: runs one handler of the executor by name, with a
 * parameter, over the same RPC the admin uses. The executor reports the handler's result to the
 * admin address (the stand-in keeps it: GET /_state, xxl.callbacks).
 * Arguments: handler [param [executor address [access token]]].
 */
public class XxlJobTrigger {
    public static void main(String[] args) throws Exception {
        XxlRpcReferenceBean reference = new XxlRpcReferenceBean();
        reference.setClient(NettyHttpClient.class);
        reference.setSerializer(HessianSerializer.class);
        reference.setCallType(CallType.SYNC);
        reference.setLoadBalance(LoadBalance.ROUND);
        reference.setIface(ExecutorBiz.class);
        reference.setTimeout(3000);
        reference.setAddress(args.length > 2 ? args[2] : "127.0.0.1:9999");
        reference.setAccessToken(args.length > 3 ? args[3] : "im-local-token");
        TriggerParam trigger = new TriggerParam();
        trigger.setJobId(Math.abs(args[0].hashCode()));
        trigger.setExecutorHandler(args[0]);
        trigger.setExecutorParams(args.length > 1 ? args[1] : "");
        trigger.setExecutorBlockStrategy("SERIAL_EXECUTION");
        trigger.setGlueType("BEAN");
        trigger.setLogId(System.currentTimeMillis());
        trigger.setLogDateTime(System.currentTimeMillis());
        ReturnT<String> accepted = ((ExecutorBiz) reference.getObject()).run(trigger);
        System.out.println("logId " + trigger.getLogId() + ": code " + accepted.getCode() + " " + accepted.getMsg());
        System.exit(accepted.getCode() == ReturnT.SUCCESS_CODE ? 0 : 1);
    }
}
