delete from {prefix}PositionLogJourney
where posLogId = {posLogId}
