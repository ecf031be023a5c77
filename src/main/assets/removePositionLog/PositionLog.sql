delete from {prefix}PositionLog
where id = {posLogId}
