#!/bin/bash
# Run by the service (CPService.restart) from its bin/ folder: stops the service, then starts the same main
# class with the same class path and arguments in the same working folder, with the Java options
# SRV_JAVA_OPTS of bin/run.conf.
exec >>restart.log 2>&1 </dev/null
PID=$PPID
mapfile -d '' ARGS </proc/$PID/cmdline
JAVA=$(readlink /proc/$PID/exe)
cd "$(readlink /proc/$PID/cwd)" || exit 1
# The JVM's options come before the main class; -cp and the options below take the next argument.
for ((i = 1; i < ${#ARGS[@]}; i++)); do
    case "${ARGS[i]}" in
        -cp|-classpath|--class-path) CP=${ARGS[++i]} ;;
        --add-exports|--add-opens|--add-modules|--add-reads|-p|--module-path) ((i++)) ;;
        -*) ;;
        *) break ;;
    esac
done
. bin/run.conf
echo "$(date) restarting $PID: ${ARGS[*]:i}"
kill $PID
while kill -0 $PID 2>/dev/null; do sleep 1; done
setsid "$JAVA" $SRV_JAVA_OPTS -cp "$CP" "${ARGS[@]:i}" &
