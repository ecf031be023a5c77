delete from {prefix}PositionRecord
where logId = {posLogId}
