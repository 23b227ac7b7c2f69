%% Stand-in for RabbitMQ's delayed message plugin, which Debian's RabbitMQ lacks: registers
%% exchange type x-delayed-message. A message with an x-delay header is held for that many
%% milliseconds, then published again without the header and routed by exact key, as a direct
%% exchange routes it. Held messages live in memory only. stubs/setup.sh compiles and enables it.
-module(rabbit_exchange_type_delayed).
-include_lib("rabbit_common/include/rabbit.hrl").
-behaviour(rabbit_exchange_type).

-export([description/0, serialise_events/0, route/2, validate/1, validate_binding/2,
         create/2, delete/3, policy_changed/2, add_binding/3, remove_bindings/3,
         assert_args_equivalence/2, info/1, info/2]).

-rabbit_boot_step({?MODULE,
                   [{description, "exchange type x-delayed-message"},
                    {mfa, {rabbit_registry, register, [exchange, <<"x-delayed-message">>, ?MODULE]}},
                    {requires, rabbit_registry},
                    {enables, kernel_ready}]}).

description() -> [{description, <<"Holds each message for its x-delay header, then routes it by key">>}].
serialise_events() -> false.

route(X, Delivery = #delivery{message = Msg = #basic_message{content = Content}}) ->
    case rabbit_misc:table_lookup(rabbit_basic:extract_headers(Content), <<"x-delay">>) of
        {_, Delay} when is_integer(Delay), Delay > 0 ->
            Undelayed = rabbit_basic:map_headers(
                          fun(Headers) -> lists:keydelete(<<"x-delay">>, 1, Headers) end, Content),
            {ok, _} = timer:apply_after(Delay, rabbit_basic, publish,
                                        [Delivery#delivery{message = Msg#basic_message{content = Undelayed},
                                                           mandatory = false, confirm = false,
                                                           flow = noflow}]),
            [];
        _ ->
            rabbit_exchange_type_direct:route(X, Delivery)
    end.

validate(_X) -> ok.
validate_binding(_X, _B) -> ok.
create(_Tx, _X) -> ok.
delete(_Tx, _X, _Bs) -> ok.
policy_changed(_X1, _X2) -> ok.
add_binding(_Tx, _X, _B) -> ok.
remove_bindings(_Tx, _X, _Bs) -> ok.
assert_args_equivalence(X, Args) -> rabbit_exchange:assert_args_equivalence(X, Args).
info(_X) -> [].
info(_X, _Items) -> [].
