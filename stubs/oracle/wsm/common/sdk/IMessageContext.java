// Stand-in for the agent library's message-context type: the agent types and the message stages.
package oracle.wsm.common.sdk;

public interface IMessageContext {

    /** An agent type reads as the agent function that the property utilities compare with. */
    enum AgentTypeEnum {
        client("agent.function.client"), service("agent.function.service");

        private final String function;

        AgentTypeEnum(String function) {
            this.function = function;
        }

        @Override
        public String toString() {
            return function;
        }
    }

    enum STAGE {
        request, response, fault
    }
}
